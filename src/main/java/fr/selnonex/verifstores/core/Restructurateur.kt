package fr.selnonex.verifstores.core

/**
 * Transforme la liste de [Store] relue en structure propre pour l'export :
 * une feuille par étage, des groupes bloc × parité triés par numéro.
 */
object Restructurateur {

    fun restructurer(
        stores: List<Store>,
        rapport: Rapport,
        reglages: Reglages = Reglages(),
    ): List<Feuille> {
        var retenus = stores

        // Filtres globaux appliqués avant tout groupage : les lignes retirées
        // n'apparaissent dans AUCUNE feuille, et le tri par bloc/parité les
        // ignore donc naturellement.
        if (reglages.retirerLignesVides) retenus = retenus.filterNot { it.estVide }
        // Runs after empty-row removal. Only the copies the report marks as identical are dropped,
        // so differing duplicates stay.
        if (reglages.retirerDoublonsIdentiques) retenus = sansDoublonsIdentiques(retenus, rapport)

        // Same key rule throughout: "r 4" and "R+4" share one sheet, while "4" alone stays "4" and
        // gets its own.
        val parEtage = if (reglages.uneFeuilleParEtage) {
            retenus.groupBy { normaliserEtage(it.etage) }
        } else {
            // Une seule feuille pour tous les étages.
            mapOf("Tous les étages" to retenus)
        }
        // Keys with no digits ("?", "Tous les étages") sort last. "R+4" and "4" both rank 4, and
        // sortedBy is stable, so ties keep their first-seen order.
        return parEtage.entries
            .sortedBy { ordreEtage(it.key) }
            .map { (etage, lignes) ->
                Feuille(
                    nom = nomDeFeuille(etage),
                    etage = etage,
                    groupes = grouper(lignes, reglages),
                )
            }
    }

    /**
     * Retire les copies des doublons identiques signalés dans le rapport,
     * en ne gardant que la première lecture.
     */
    private fun sansDoublonsIdentiques(stores: List<Store>, rapport: Rapport): List<Store> {
        val aRetirer = rapport.anomalies
            .filterIsInstance<Anomalie.Doublon>()
            .filter { it.identiques }
            .flatMap { it.lignes.drop(1) } // garde la 1re lecture
            .toSet()
        return stores.filterNot { it.ligneSource in aRetirer }
    }

    /** Groupes d'un étage : ordre des blocs décidé, puis parité si demandée. */
    private fun grouper(stores: List<Store>, reglages: Reglages): List<Groupe> {
        // Case and surrounding spaces are ignored, and a blank bloc groups under "?".
        val parBloc = stores.groupBy { it.bloc.trim().uppercase().ifEmpty { "?" } }
        val ordre = ordreDesBlocs(parBloc.keys, reglages.ordreBlocs)
        return ordre.flatMap { bloc ->
            val lignes = parBloc[bloc].orEmpty()
            if (!reglages.separerPairsImpairs) {
                listOf(Groupe(bloc, Parite.TOUS, trier(lignes)))
            } else {
                // Odd numbers come first, and an empty parity group is never emitted.
                val (impairs, pairs) = lignes.partition { !it.estPair }
                buildList {
                    if (impairs.isNotEmpty()) add(Groupe(bloc, Parite.IMPAIRS, trier(impairs)))
                    if (pairs.isNotEmpty()) add(Groupe(bloc, Parite.PAIRS, trier(pairs)))
                }
            }
        }
    }

    /** Tri numérique du numéro, le numéro texte en départage. */
    private fun trier(stores: List<Store>): List<Store> =
        stores.sortedWith(compareBy({ it.numeroChiffre ?: Int.MAX_VALUE }, { it.numero }))

    private fun ordreDesBlocs(presents: Set<String>, demande: List<String>): List<String> {
        if (demande.isEmpty()) return presents.sorted()
        // Requested names must equal these trimmed uppercase keys, or they are skipped. Requested
        // blocks with no rows produce no group.
        val connus = demande.filter { it in presents }
        val autres = presents.filterNot { it in demande }.sorted()
        return connus + autres // les blocs non cités sont ajoutés à la suite
    }

    /**
     * Ramène "R4", "R + 4", "R 4" à une clé commune ("R+4").
     */
    private fun normaliserEtage(etage: String): String {
        val t = etage.trim()
        if (t.isEmpty()) return "?"
        // Only the first run of digits counts: "R+12B3" gives "R+12".
        val chiffres = Regex("\\d+").find(t)?.value
        return when {
            // Sans chiffre : la saisie telle quelle, en majuscules.
            chiffres == null -> t.uppercase()
            t.contains('+') || t.uppercase().startsWith("R") -> "R+$chiffres"
            else -> t.uppercase()
        }
    }

    /** Étage trié numériquement (R+1 avant R+10), en dernier si illisible. */
    fun ordreEtage(etage: String): Int =
        Regex("\\d+").find(etage)?.value?.toIntOrNull() ?: Int.MAX_VALUE

    /** Nom de feuille valable pour Excel (31 car. max, pas de caractères interdits). */
    private fun nomDeFeuille(etage: String): String =
        etage.replace(Regex("[:\\\\/?*\\[\\]]"), "-").take(31).ifBlank { "Étage" }
}
