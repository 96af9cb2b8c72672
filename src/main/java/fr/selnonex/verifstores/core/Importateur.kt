package fr.selnonex.verifstores.core

import java.util.Locale

/**
 * Conversion d'une feuille brute (XlsxLecteur.FeuilleBrute) en liste de Store,
 * sans I/O.
 */
object Importateur {

    /** Indices des colonnes reconnues (-1 si absente). */
    internal data class Colonnes(
        val etage: Int = -1,
        val bloc: Int = -1,
        val local: Int = -1,
        val store: Int = -1,
        val type: Int = -1,
        val etat: Int = -1,
        /** Colonne du numéro seul, à recomposer avec l'étage et le bloc. */
        val numeroSeul: Int = -1,
    ) {
        val complet: Boolean get() = store >= 0 || numeroSeul >= 0
    }

    // Étage : « R+1 », étage nu, ou RDC.
    private val REGEX_ETAGE = Regex("""^[Rr]\s*\+?\s*\d+$|^\d{1,2}$|^RDC$|^rdc$""")
    // Code d'emplacement : chiffre facultatif, lettre de bloc facultative,
    // puis 2 à 4 chiffres (p. ex. « B212 », « C04 »).
    private val REGEX_CODE = Regex("""^\d?[A-Da-d]?\d{2,4}$""")

    /**
     * Retourne la liste des stores de la feuille (vide si non reconnue
     * ou vide d'exploitable).
     */
    fun importer(feuille: XlsxLecteur.FeuilleBrute): List<Store> {
        // Rangs des lignes non vides dans la feuille, pour que chaque store garde sa vraie ligne.
        val rangs = feuille.lignes.indices.filter { i -> feuille.lignes[i].any { it.isNotBlank() } }
        val lignes = rangs.map { feuille.lignes[it] }
        if (lignes.isEmpty()) return emptyList()

        val indexEntete = chercherEntete(lignes)
        val colonnes = if (indexEntete >= 0) {
            parEntete(lignes[indexEntete])
        } else {
            parContenu(lignes)
        }
        if (!colonnes.complet) return emptyList()

        val debut = if (indexEntete >= 0) indexEntete + 1 else 0
        return lignes.drop(debut).mapIndexedNotNull { i, ligne ->
            val etage = ligne.getOrNull(colonnes.etage).orEmpty().trim()
            val bloc = ligne.getOrNull(colonnes.bloc).orEmpty().trim()
            // Sans n° de trame, on le recompose depuis l'étage, le bloc
            // et la colonne du numéro seul.
            val store = ligne.getOrNull(colonnes.store).orEmpty().trim()
                .ifBlank { recomposer(etage, bloc, ligne.getOrNull(colonnes.numeroSeul)) }
            val local = ligne.getOrNull(colonnes.local).orEmpty().trim()
            // Rows with neither a store code nor a local are skipped.
            if (store.isBlank() && local.isBlank()) null
            else Store(
                etage = etage,
                bloc = bloc,
                local = local,
                numero = store,
                type = TypeStore.depuis(ligne.getOrNull(colonnes.type)),
                etat = EtatStore.depuis(ligne.getOrNull(colonnes.etat)),
                ligneSource = rangs[debut + i] + 1,
            )
        }
    }

    /**
     * Recompose le code d'emplacement depuis une colonne de numéro seul :
     * chiffres de l'étage + lettre du bloc (A à H) + numéro sur 3 chiffres.
     * Sans étage ni bloc, le numéro est rendu tel quel.
     * Retourne "" si la cellule ne contient pas de numéro.
     */
    private fun recomposer(etage: String, bloc: String, numero: String?): String {
        val brut = numero?.trim().orEmpty()
        if (brut.isBlank()) return ""
        // On ne garde que les chiffres (p. ex. « B212 » en colonne seule → « 212 »).
        val chiffres = Regex("""\d+""").find(brut)?.value ?: return ""
        val niveau = Regex("""\d+""").find(etage)?.value.orEmpty()   // « B1 » → « 1 »
        // A bloc that is not a single letter A to H adds no letter.
        val lettre = bloc.trim().uppercase()
            .takeIf { it.length == 1 && it[0] in 'A'..'H' }.orEmpty()
        // With neither level nor letter, the digits come back unpadded.
        if (niveau.isEmpty() && lettre.isEmpty()) return chiffres
        // E.g. étage "R+1", bloc "b", numéro "B12" gives "1" + "B" + "012" = "1B012".
        return niveau + lettre + chiffres.padStart(3, '0')
    }

    /**
     * Ligne d'en-tête : parmi les 30 premières, celle qui ressemble à un en-tête
     * et reconnaît le plus de colonnes (plus de 2) ; -1 si aucune.
     */
    private fun chercherEntete(lignes: List<List<String>>): Int {
        var meilleure = -1
        // A header must recognise at least 3 roles to win; with strict ">", a tie keeps the
        // earlier row.
        var score = 2
        lignes.take(30).forEachIndexed { i, ligne ->
            if (estEntete(ligne)) {
                val c = parEntete(ligne)
                val roles = listOf(c.etage, c.bloc, c.local, c.store, c.numeroSeul,
                    c.type, c.etat).count { it >= 0 }
                if (roles > score) { score = roles; meilleure = i }
            }
        }
        return meilleure
    }

    private fun estEntete(ligne: List<String>): Boolean {
        val texte = ligne.joinToString(" ").lowercase()
        val indices = listOf("étage", "etage", "bloc", "bâtiment", "batiment",
            "trame", "store", "local", "type", "état", "etat")
        return indices.count { it in texte } >= 3
    }

    private fun parEntete(entete: List<String>): Colonnes {
        var c = Colonnes()
        var zone = -1
        entete.forEachIndexed { i, brut ->
            val t = brut.trim().lowercase()
            // The first matching prefix decides the role, e.g. "n° de trame" becomes the
            // lone-number column, not store. If two columns share a role, the rightmost one is
            // kept.
            c = when {
                t.startsWith("étage") || t.startsWith("etage") || t.startsWith("niveau") ->
                    c.copy(etage = i)
                t.startsWith("bloc") || t.startsWith("bâtiment") ||
                    t.startsWith("batiment") || t.startsWith("bat.") -> c.copy(bloc = i)
                t.startsWith("zone") -> { zone = i; c }
                t.startsWith("local") || t.startsWith("piece") ||
                    t.startsWith("pièce") -> c.copy(local = i)
                t.startsWith("trame") || t.startsWith("store") -> c.copy(store = i)
                t.startsWith("num") || t.startsWith("n°") -> c.copy(numeroSeul = i)
                t.startsWith("typ") || t.startsWith("emplacement") || t.startsWith("implantation") -> c.copy(type = i)
                t.startsWith("état") || t.startsWith("etat") || t.startsWith("statut") -> c.copy(etat = i)
                else -> c
            }
        }
        // A "zone" column only serves as bloc when no bloc column exists.
        if (c.bloc < 0 && zone >= 0) c = c.copy(bloc = zone)
        return c
    }

    /** Sans en-tête : on reconnaît les colonnes au contenu des lignes. */
    private fun parContenu(lignes: List<List<String>>): Colonnes {
        val echantillon = lignes.take(60)
        val largeur = echantillon.maxOfOrNull { it.size } ?: return Colonnes()
        val scores = (0 until largeur).associateWith { i ->
            val valeurs = echantillon.mapNotNull { it.getOrNull(i)?.trim() }
                .filter { it.isNotBlank() }
            // Empty columns score 0 on every criterion.
            if (valeurs.isEmpty()) return@associateWith emptyMap<String, Double>()
            fun part(pred: (String) -> Boolean) =
                valeurs.count(pred).toDouble() / valeurs.size
            mapOf(
                "etage" to part { REGEX_ETAGE.matches(it) },
                "bloc" to part { it.length == 1 && it[0].uppercaseChar() in 'A'..'H' },
                "type" to part { TypeStore.depuis(it) != TypeStore.INCONNU },
                "etat" to part { EtatStore.depuis(it) != EtatStore.INCONNU },
                "code" to part { REGEX_CODE.matches(it) },
            )
        }

        val prises = mutableSetOf<Int>()
        fun meilleure(critere: String): Int {
            val top = scores
                .filterKeys { it !in prises }
                .maxByOrNull { it.value[critere] ?: 0.0 } ?: return -1
            // A column is claimed only if more than 60% of its non-blank sample values fit, and
            // each column is claimed once.
            return if ((top.value[critere] ?: 0.0) > 0.6) top.key.also { prises += it } else -1
        }
        // Claim order sets priority when one column fits several criteria.
        val etage = meilleure("etage")
        val etat = meilleure("etat")
        val type = meilleure("type")
        val bloc = meilleure("bloc")
        // Les deux dernières colonnes à codes = local et store, dans cet ordre.
        val codes = scores.filterKeys { it !in prises }
            .filterValues { (it["code"] ?: 0.0) > 0.6 }
            .keys.sorted()
        // The rightmost remaining code column is the store and the one before it is the local;
        // with a single code column, local stays -1.
        val store = codes.lastOrNull() ?: -1
        val local = codes.dropLast(1).lastOrNull() ?: -1
        // Content detection never sets the lone-number column.
        return Colonnes(etage, bloc, local, store, type, etat)
    }
}
