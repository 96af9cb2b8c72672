package fr.selnonex.verifstores.core

import java.io.File

/**
 * Toute la persistance de l'application est locale, dans le dossier fourni.
 *
 * Les écritures passent par un fichier temporaire puis un renommage, pour qu'une
 * coupure de courant en pleine écriture ne corrompe jamais la dernière version valide.
 */
class Stockage(private val dossier: File) {

    /**
     * Created before any read or write, so the first write does not fail for lack of a folder.
     */
    init {
        dossier.mkdirs()
    }

    private val fichierReleves = File(dossier, "releves.stores.json")
    private val fichierIdentite = File(dossier, "identite.txt")
    private val fichierCleApi = File(dossier, "cle_api.txt")
    private val fichierRole = File(dossier, "role.txt")
    private val fichierAffectations = File(dossier, "affectations.stores.json")
    private val fichierIa = File(dossier, "service_ia.txt")
    val dossierPhotos = File(dossier, "photos").apply { mkdirs() }

    private val fichierReglagesApp = File(dossier, "reglages_app.txt")

    /**
     * Réglages globaux, persistés dans un fichier à une valeur par ligne. Tolérant aux
     * lignes manquantes : une option absente garde sa valeur par défaut.
     */
    fun lireReglagesApp(): ReglagesApp {
        if (!fichierReglagesApp.exists()) {
            return ReglagesApp()
        }
        val lignes = fichierReglagesApp.readText().lines()
        // Line positions must match the write order in ecrireReglagesApp. A missing line reads as
        // false, and an unknown enum name falls back to its default.
        return ReglagesApp(
            theme = runCatching { ThemeApp.valueOf(lignes.getOrNull(0) ?: "") }.getOrDefault(ThemeApp.SYSTEME),
            masquerOk = lignes.getOrNull(1).toBoolean(),
            horsLigneStrict = lignes.getOrNull(2).toBoolean(),
            modeGamerActif = lignes.getOrNull(3).toBoolean(),
            accesGamer = runCatching { AccesGamer.valueOf(lignes.getOrNull(4) ?: "") }.getOrDefault(AccesGamer.RESPONSABLE),
            visibiliteStats = runCatching { VisibiliteStats.valueOf(lignes.getOrNull(5) ?: "") }.getOrDefault(VisibiliteStats.PRIVE),
            positionStats = runCatching { PositionStats.valueOf(lignes.getOrNull(6) ?: "") }.getOrDefault(PositionStats.ONGLET),
        )
    }

    fun ecrireReglagesApp(r: ReglagesApp) {
        ecrireAtomique(
            fichierReglagesApp,
            buildString {
                appendLine(r.theme.name)
                appendLine(r.masquerOk)
                appendLine(r.horsLigneStrict)
                appendLine(r.modeGamerActif)
                appendLine(r.accesGamer.name)
                appendLine(r.visibiliteStats.name)
                appendLine(r.positionStats.name)
            },
        )
    }

    private val fichierDocument = File(dossier, "document.stores.txt")

    /**
     * Le document du jour (nom + stores importés) est persisté ici pour survivre à la
     * fermeture de l'application. Format maison, une ligne par store, séparateur de
     * tabulation.
     *
     * Colonnes : étage, bloc, local, numéro, type, état, ligne source (tabulations et
     * sauts de ligne éventuels dans un texte libre sont échappés).
     */
    fun lireDocument(): Pair<String, List<Store>>? {
        if (!fichierDocument.exists()) return null
        // Any failure while parsing makes the whole document unreadable (null) rather than partly
        // read.
        return runCatching {
            val lignes = fichierDocument.readText().lines()
            val nom = lignes.firstOrNull()?.let(::decoder) ?: ""
            val stores = lignes.drop(1).filter { it.isNotBlank() }.map { ligne ->
                val c = ligne.split('\t').map(::decoder)
                Store(
                    etage = c.getOrElse(0) { "" },
                    bloc = c.getOrElse(1) { "" },
                    local = c.getOrElse(2) { "" },
                    numero = c.getOrElse(3) { "" },
                    type = TypeStore.depuis(c.getOrNull(4)),
                    etat = EtatStore.depuis(c.getOrNull(5)),
                    ligneSource = c.getOrNull(6)?.toIntOrNull() ?: 0,
                )
            }
            nom to stores
        }.getOrNull()
    }

    fun ecrireDocument(nom: String, stores: List<Store>) {
        val sortie = StringBuilder()
        // The first line is always the name. Blank lines after it are skipped on reading, so an
        // empty list reads back as no stores.
        sortie.append(encoder(nom)).append('\n')
        stores.forEach { s ->
            sortie.append(
                listOf(
                    s.etage,
                    s.bloc,
                    s.local,
                    s.numero,
                    s.type.libelle,
                    s.etat.libelle,
                    s.ligneSource.toString(),
                ).joinToString("\t", transform = ::encoder),
            ).append('\n')
        }
        ecrireAtomique(fichierDocument, sortie.toString())
    }

    fun effacerDocument() {
        fichierDocument.delete()
    }

    /**
     * Backslashes must be doubled first, or the escapes added by the later replacements would be
     * doubled as well. Carriage returns are dropped because lines() on reading would also split on
     * them, so they do not survive a round trip.
     */
    private fun encoder(t: String): String =
        t.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "")

    // Lecture séquentielle des échappements, pour qu'une barre oblique inverse échappée
    // suivie d'un « t » ou d'un « n » ne soit pas prise pour une tabulation ou un saut de ligne.
    private fun decoder(t: String): String {
        val sortie = StringBuilder()
        var i = 0
        while (i < t.length) {
            // A backslash with nothing after it, or followed by any letter other than t, n or
            // another backslash, is kept as it is. For example, the six characters a\\tb decode to
            // a, backslash, t, b, not to a tab.
            val suivant = if (t[i] == '\\' && i + 1 < t.length) t[i + 1] else null
            when (suivant) {
                't' -> sortie.append('\t')
                'n' -> sortie.append('\n')
                '\\' -> sortie.append('\\')
                else -> {
                    sortie.append(t[i])
                    i++
                    continue
                }
            }
            i += 2
        }
        return sortie.toString()
    }

    fun lireReleves(): List<Releve> {
        if (!fichierReleves.exists()) return emptyList()
        // An unreadable file is copied aside first, so the next write does not lose its records.
        return runCatching { PaquetJson.lire(fichierReleves.readText()).releves }
            .getOrElse {
                fichierReleves.copyTo(File(dossier, "releves.illisibles-${fichierReleves.lastModified()}.json"), true)
                emptyList()
            }
    }

    /** Ajoute un relevé puis rend la liste dédoublonnée par identité. */
    fun ajouterReleve(releve: Releve, chantier: String): List<Releve> {
        // distinctBy keeps the first occurrence. A new record whose identity is already stored is
        // dropped, and the stored one stays.
        val tous = (lireReleves() + releve).distinctBy { it.identite }
        ecrireAtomique(
            fichierReleves,
            PaquetJson.ecrire(
                PaquetEchange(
                    auteur = releve.technicien,
                    chantier = chantier,
                    cree = System.currentTimeMillis(),
                    releves = tous,
                ),
            ),
        )
        return tous
    }

    /**
     * Absorbe un paquet reçu d'un autre appareil, le fusionne avec les relevés locaux et
     * réécrit le fichier si la fusion a changé le nombre de relevés. Rend ce nombre de
     * relevés gagnés.
     */
    fun absorber(paquet: PaquetEchange, moi: Technicien, chantier: String): Int {
        val avant = lireReleves()
        val apres = Fusionneur.fusionner(
            listOf(
                PaquetEchange(auteur = moi, chantier = chantier, cree = 0L, releves = avant),
                paquet,
            ),
        ).releves
        // Only a change in the number of records triggers a rewrite of the file. The return value
        // is that difference, for example 13 after and 10 before gives 3.
        if (apres.size != avant.size) {
            ecrireAtomique(
                fichierReleves,
                PaquetJson.ecrire(
                    PaquetEchange(
                        auteur = moi,
                        chantier = chantier,
                        cree = System.currentTimeMillis(),
                        releves = apres,
                    ),
                ),
            )
        }
        // On conserve aussi les affectations d'enrouleurs reçues de l'autre.
        if (paquet.affectations.isNotEmpty()) {
            // Received assignments replace the local file entirely; they are not merged with the
            // existing ones.
            ecrireAffectations(paquet.affectations)
        }
        return apres.size - avant.size
    }

    fun lireAffectations(): List<Affectation> {
        if (!fichierAffectations.exists()) return emptyList()
        return runCatching { PaquetJson.lire(fichierAffectations.readText()).affectations }
            .getOrDefault(emptyList())
    }

    fun ecrireAffectations(affectations: List<Affectation>) {
        // With no valid identity, the author is written as "?" for both name and device.
        val moi = lireIdentite() ?: Technicien("?", "?")
        ecrireAtomique(
            fichierAffectations,
            PaquetJson.ecrire(
                PaquetEchange(
                    auteur = moi,
                    chantier = "",
                    cree = System.currentTimeMillis(),
                    releves = emptyList(),
                    affectations = affectations,
                ),
            ),
        )
    }

    // --- Identité ---

    fun lireIdentite(): Technicien? {
        if (!fichierIdentite.exists()) return null
        val lignes = fichierIdentite.readText().lines()
        val nom = lignes.getOrNull(0)?.trim().orEmpty()
        val appareil = lignes.getOrNull(1)?.trim().orEmpty()
        // Both lines must be non-blank, otherwise the identity counts as absent.
        return if (nom.isBlank() || appareil.isBlank()) null else Technicien(nom, appareil)
    }

    fun ecrireIdentite(t: Technicien) = ecrireAtomique(fichierIdentite, "${t.nom}\n${t.appareil}\n")

    fun lireRole(): Role = Role.depuis(
        fichierRole.takeIf { it.exists() }?.readText(),
    )

    fun ecrireRole(role: Role) = ecrireAtomique(fichierRole, role.name)

    /** Réglages de l'assistant IA. Tolérants aux lignes manquantes (mises à jour). */
    fun lireReglagesIa(): ReglagesIa {
        // When this file exists, it always takes precedence over the older single-key file.
        if (fichierIa.exists()) {
            val l = fichierIa.readText().lines()
            return ReglagesIa(
                fournisseur = runCatching {
                    FournisseurIa.valueOf(l.getOrNull(0) ?: "")
                }.getOrDefault(FournisseurIa.ANTHROPIC),
                modele = l.getOrNull(1)?.trim().orEmpty(),
                adresse = l.getOrNull(2)?.trim().orEmpty(),
                cle = l.getOrNull(3)?.trim().orEmpty(),
                autoAnalysePhotoStore = l.getOrNull(4).toBoolean(),
                autoInterpretationOcr = l.getOrNull(5).toBoolean(),
                autoAuditCoherence = l.getOrNull(6).toBoolean(),
                utiliserIaPourLecturePhoto = l.getOrNull(7).toBoolean(),
            )
        }
        // Compatibilité : une ancienne clé Gemini seule est reprise comme telle.
        val ancienne = fichierCleApi.takeIf { it.exists() }?.readText()?.trim().orEmpty()
        return if (ancienne.isBlank()) ReglagesIa() else ReglagesIa(fournisseur = FournisseurIa.GEMINI, cle = ancienne)
    }

    fun ecrireReglagesIa(r: ReglagesIa) = ecrireAtomique(
        fichierIa,
        buildString {
            appendLine(r.fournisseur.name)
            appendLine(r.modele)
            appendLine(r.adresse)
            appendLine(r.cle)
            appendLine(r.autoAnalysePhotoStore)
            appendLine(r.autoInterpretationOcr)
            appendLine(r.autoAuditCoherence)
            appendLine(r.utiliserIaPourLecturePhoto)
        },
    )

    fun effacerTout() {
        // Photos, role and settings files are not touched either.
        fichierDocument.delete()
        fichierReleves.delete()
        fichierAffectations.delete()
        // L'identité et la clé sont conservées : elles ne font pas partie des « relevés ».
    }

    private fun ecrireAtomique(cible: File, contenu: String) {
        // The temporary file sits in the same folder, so the rename stays on the same volume.
        val temporaire = File(cible.parentFile, cible.name + ".tmp")
        temporaire.writeText(contenu)
        // Un renommage sur le même volume n'est jamais à moitié effectué : c'est l'instant
        // précis où la nouvelle version remplace l'ancienne, en une seule opération. La cible
        // n'est pas effacée avant : le renommage la remplace.
        if (!temporaire.renameTo(cible)) {
            // Si le renommage échoue, on retombe sur une écriture directe.
            cible.writeText(contenu)
            temporaire.delete()
        }
    }
}
