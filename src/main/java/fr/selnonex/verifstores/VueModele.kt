package fr.selnonex.verifstores

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Analyseur
import fr.selnonex.verifstores.core.BaseDeDonneesTechs
import fr.selnonex.verifstores.core.CloudOcrService
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.Fusionneur
import fr.selnonex.verifstores.core.Importateur
import fr.selnonex.verifstores.core.LecteurTableur
import fr.selnonex.verifstores.core.LectureOcr
import fr.selnonex.verifstores.core.PaquetEchange
import fr.selnonex.verifstores.core.PaquetJson
import fr.selnonex.verifstores.core.Reglages
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.core.Releve
import fr.selnonex.verifstores.core.Repartiteur
import fr.selnonex.verifstores.core.Restructurateur
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.Stockage
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.Technicien
import fr.selnonex.verifstores.core.TechnicienDb
import fr.selnonex.verifstores.core.TypeStore
import fr.selnonex.verifstores.core.XlsxEcrivain
import fr.selnonex.verifstores.core.XlsxLecteur
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Le cerveau démontable. Il détient l'état, calcule la mise en page, pilote l'échange entre
 * appareils et reporte tout cela dans le stockage.
 */
class VueModele(app: Application) : AndroidViewModel(app) {

    private val stockage = Stockage(File(app.filesDir, "chantier"))
    /** Où la fiche d'un store copie les photos de ses relevés. */
    val dossierPhotos: File get() = stockage.dossierPhotos
    // Base de données des techniciens
    var bddTechs = BaseDeDonneesTechs(app)

    /** Le document chargé, ou l'absence de document. */
    var document by mutableStateOf<EtatDocument>(EtatDocument.Vide)
        internal set

    /** Qui je suis. Null tant que l'utilisateur ne s'est pas présenté. */
    var moi by mutableStateOf(stockage.lireIdentite())
        private set

    /** Les relevés, après fusion de tout ce qu'on a reçu. */
    var fusion by mutableStateOf(Fusionneur.fusionner(
        listOf(PaquetEchange(auteur = Technicien("?", "?"), chantier = "", cree = 0, releves = stockage.lireReleves()))
    ))
        private set

    /** Qui fait quoi, telle qu'ordonnée par le chef. */
    var affectations by mutableStateOf(stockage.lireAffectations())
        private set

    /** Réglages de l'IA. */
    var reglagesIa by mutableStateOf(stockage.lireReglagesIa())
        private set

    /** Réglages globaux de l'application. */
    var reglagesApp by mutableStateOf(stockage.lireReglagesApp())
        private set

    var role by mutableStateOf(stockage.lireRole())
        private set

    /** Information de plomberie (« voici votre mise à jour », « fichier illisible »…). */
    var derniereInfo by mutableStateOf<String?>(null)

    /** La base de données de techniciens (Vue Modèle) */
    var techniciensDb by mutableStateOf(bddTechs.recupererTous())
        private set

    init {
        // Remet le chantier d'hier tout seul, comme avant le redémarrage.
        stockage.lireDocument()?.let { (nom, stores) ->
            val rapport = Analyseur.analyser(stores)
            val r = Reglages()
            // Only the name and stores are stored, so settings always come back as a fresh
            // Reglages() after a restart.
            document = EtatDocument.Charge(nom, rapport, r, Restructurateur.restructurer(rapport.stores, rapport, r))
        }
    }

    /** Les stores du document chargé, ou rien. Base de l'édition manuelle. */
    val stores: List<Store>
        get() = (document as? EtatDocument.Charge)?.rapport?.stores ?: emptyList()

    /** Nom sous lequel un relevé est classé chez nous (le fichier, ou un nom de repli). */
    private val chantier: String
        get() = (document as? EtatDocument.Charge)?.nomFichier ?: "chantier"

    /** Ajoute ou met à jour un technicien dans la base de données */
    fun majTechnicien(nom: String, appareil: String, fonction: String) {
        bddTechs.ajouterOuMettreAJour(TechnicienDb(nom = nom, appareil = appareil, fonction = fonction))
        techniciensDb = bddTechs.recupererTous() // On rafraîchit l'état
    }

    /** Supprime un technicien de la base de données */
    fun supprimerTechnicien(tech: TechnicienDb) {
        bddTechs.supprimer(tech)
        techniciensDb = bddTechs.recupererTous()
    }

    /** Lit le document, sans jamais lâcher sur une erreur. */
    fun importerDocument(uri: Uri, nom: String) {
        document = EtatDocument.Chargement
        val resultat = runCatching {
            // A null stream throws inside runCatching, so it ends up as an Erreur like any other
            // failure. Every sheet is imported and the results are concatenated.
            val stores = getApplication<Application>().contentResolver.openInputStream(uri)!!
                .use { LecteurTableur.lire(it.readBytes()).flatMap(Importateur::importer) }
            if (stores.isEmpty()) error(
                "Ce fichier ne contient aucune trame.\n\n" +
                "Si c'est le classeur de suivi, c'est le modèle vide : les colonnes sont là, les " +
                "lignes non. Prends le fichier déjà rempli, ou commence une tournée sur place et " +
                "saisis tout dans l'onglet Terrain."
            )
            val rapport = Analyseur.analyser(stores)
            val r = Reglages()
            EtatDocument.Charge(nom, rapport, r, Restructurateur.restructurer(rapport.stores, rapport, r))
        }
        // Storage is written only on success, so a failed import leaves the previous saved
        // chantier in place.
        resultat.onSuccess { document = it; enregistrerDocument() }
            .onFailure { document = EtatDocument.Erreur(it.message ?: "Fichier illisible.") }
    }

    /** Efface tout ce qu'on avait sur téléphone. L'original Excel, lui, n'est pas touché. */
    fun effacerChantier() {
        stockage.effacerTout()
        // The merge is reset directly instead of being read back from the storage that was just
        // cleared.
        fusion = Fusion(emptyList(), emptyList())
        affectations = emptyList()
        document = EtatDocument.Vide
    }

    // --- Secours : ouvrir le document sur place -------------------------------------------------

    /** La relecture à corriger, quand la photo n'a pas donné un tableau net. */
    var relecture by mutableStateOf<List<List<String>>?>(null)

    /** Lit une photo du tableau : au nuage si demandé et configuré, sinon sur place. */
    fun lirePhoto(uri: Uri, cloud: Boolean) {
        document = EtatDocument.Chargement
        viewModelScope.launch {
            val resultat = runCatching {
                withContext(Dispatchers.Default) {
                    // The cloud is used only when asked for, when the AI settings are usable and
                    // strict offline mode is off. Otherwise reading stays on the device. Both run off the main thread.
                    if (cloud && reglagesIa.utilisable && !reglagesApp.horsLigneStrict) {
                        CloudOcrService.lire(getApplication(), uri, reglagesIa)
                    } else {
                        LectureOcr.lire(getApplication(), uri)
                    }
                }
            }
            resultat.onSuccess { lignes ->
                if (lignes.isEmpty()) {
                    document = EtatDocument.Erreur(
                        "Aucun texte lisible sur cette photo.\n\n" +
                        "Reprenez-la bien à plat, au-dessus du document, sans reflet, en cadrant " +
                        "le tableau entier."
                    )
                } else {
                    // On repasse par l'écran d'accueil, resté affiché : la relecture s'y ouvre.
                    document = EtatDocument.Vide
                    // Any non-empty grid goes to manual correction, even a clean one. It is only
                    // imported through importerRelecture.
                    relecture = lignes
                }
            }.onFailure {
                document = EtatDocument.Erreur("La lecture de la photo a échoué : ${it.message ?: "cause inconnue"}")
            }
        }
    }

    /** Reprend la grille corrigée à la main, puis l'identifie comme le ferait n'importe quel fichier. */
    fun importerRelecture(lignes: List<List<String>>) {
        // The correction screen is closed before import, so it stays closed even when recognition
        // fails.
        relecture = null
        val resultat = runCatching {
            val stores = Importateur.importer(XlsxLecteur.FeuilleBrute("photo", lignes))
            if (stores.isEmpty()) error(
                "Les colonnes n'ont pas pu être reconnues.\n\n" +
                "Vérifiez qu'on retrouve bien un étage, un bloc, un numéro de store, un type et un état."
            )
            val rapport = Analyseur.analyser(stores)
            val r = Reglages()
            EtatDocument.Charge("photo", rapport, r, Restructurateur.restructurer(rapport.stores, rapport, r))
        }
        // Like importerDocument, only a success is written to storage.
        resultat.onSuccess { document = it; enregistrerDocument() }
            .onFailure { document = EtatDocument.Erreur(it.message ?: "Import impossible.") }
    }

    /** Changer un réglage, c'est changer la disposition. C'est instantané : le relevé ne bouge pas. */
    fun changerReglages(nouveaux: Reglages) {
        val c = document as? EtatDocument.Charge ?: return
        // Nothing is written to storage: new settings last only until the next restart, while the
        // stores stay unchanged.
        document = c.copy(
            reglages = nouveaux,
            feuilles = Restructurateur.restructurer(c.rapport.stores, c.rapport, nouveaux)
        )
    }

    /**
     * Regénère le classeur et l'écrit dans l'URI choisie.
     * Le relevé se superpose à la disposition, il ne la restructure pas.
     */
    fun exporterExcel(uri: Uri): Boolean {
        val c = document as? EtatDocument.Charge ?: return false
        // Returns false when no document is loaded or when anything fails. The current relevés are
        // laid over the layout without changing it.
        return runCatching {
            getApplication<Application>().contentResolver.openOutputStream(uri)!!.use { sortie ->
                XlsxEcrivain.ecrire(c.feuilles, c.reglages, sortie, fusion.courant)
            }
        }.isSuccess
    }

    fun definirReglagesIa(r: ReglagesIa) {
        stockage.ecrireReglagesIa(r)
        reglagesIa = r
    }

    // --- Réglages ------------------------------------------------------------

    /** Change mon nom. L'identifiant d'appareil, lui, ne bouge pas. */
    fun definirIdentite(nom: String) {
        // A device id that already exists is kept, so renaming never changes who signed earlier
        // relevés. A new id is only generated the first time.
        val appareil = moi?.appareil ?: appareilCourant()
        val t = Technicien(nom, appareil)
        stockage.ecrireIdentite(t)
        moi = t
    }

    private fun appareilCourant(): String {
        val modele = "${Build.MANUFACTURER}-${Build.MODEL}".lowercase()
            .replace(Regex("[^a-z0-9-]"), "")
        // Example: maker "Maker" and model "Tab 8" give "maker-tab8" plus the first four hex
        // characters of a random UUID, such as "maker-tab8-3f2a". Spaces and any other characters
        // outside a-z, 0-9 and "-" are dropped after lowercasing.
        return "$modele-${UUID.randomUUID().toString().take(4)}"
    }

    // --- Édition manuelle d'un store ------------------------------------------------------------

    /** Ajoute un store créé à la main. */
    fun ajouterStore(store: Store) = remplacerStores { it + store }

    /** Crée un store saisi à la main ; rend le message d'erreur à afficher, ou null. */
    fun ajouterStore(numero: String, etage: String, bloc: String, local: String, type: TypeStore): String? {
        if (numero.isBlank()) return "Indiquez le numéro du store."
        val ligne = (stores.maxOfOrNull { it.ligneSource } ?: 0) + 1
        ajouterStore(Store(etage.trim(), bloc.trim(), local.trim(), numero.trim(), type, EtatStore.INCONNU, ligne))
        return null
    }

    /** Corrige l'étage, le bloc et le local du store de ce numéro ; rend l'erreur, ou null. */
    fun modifierStore(numero: String, etage: String, bloc: String, local: String): String? {
        val ancien = stores.firstOrNull { it.numero == numero } ?: return "Le store $numero n'existe plus."
        modifierStore(ancien, ancien.copy(etage = etage.trim(), bloc = bloc.trim(), local = local.trim()))
        return null
    }

    /** Corrige un store. L'égalité de données le retrouve sans identifiant. */
    fun modifierStore(ancien: Store, nouveau: Store) = remplacerStores { s ->
        s.map { if (it == ancien) nouveau else it }
    }

    /**
     * Every store equal to this one is removed, duplicates included.
     */
    fun supprimerStore(store: Store) = remplacerStores { s -> s.filterNot { it == store } }

    /** Les éditions sont de vraies données : on refait la mise en page et on garde. */
    private fun remplacerStores(transformation: (List<Store>) -> List<Store>) {
        val c = document as? EtatDocument.Charge ?: return
        // The whole list is analysed again so the report and the layout always match the edited
        // stores. The current settings are kept.
        val rapport = Analyseur.analyser(transformation(c.rapport.stores))
        document = c.copy(rapport = rapport,
            feuilles = Restructurateur.restructurer(rapport.stores, rapport, c.reglages))
        // Une édition n'a pas à tenir qu'un redémarrage l'efface.
        enregistrerDocument()
    }

    // --- Mémoire du document -------------------------------------------------

    /** Garde le chantier pour qu'il survive à un redémarrage. */
    private fun enregistrerDocument() {
        val c = document as? EtatDocument.Charge ?: return
        // Write failures are ignored. The in-memory document stays as it was even if it will not
        // survive a restart.
        runCatching { stockage.ecrireDocument(c.nomFichier, c.rapport.stores) }
    }

    /** Pour le dépannage : un chantier bac à sable à portée de main. */
    fun commencerSansFichier() {
        val rapport = Analyseur.genererChantierMac19()
        document = EtatDocument.Charge(
            "Chantier de secours (Mac19)", rapport, Reglages(),
            Restructurateur.restructurer(rapport.stores, rapport, Reglages())
        )
        // Saved right away, so a restart brings the sandbox back like any imported file.
        enregistrerDocument()
    }

    // --- Le rôle -------------------------------------------------------------

    fun changerRole(nouveau: Role) {
        stockage.ecrireRole(nouveau)
        role = nouveau
    }

    fun changerReglagesApp(nouveau: ReglagesApp) {
        stockage.ecrireReglagesApp(nouveau)
        reglagesApp = nouveau
    }

    /** Passe une affectation au technicien suivant de l'équipe (par ordre de nom, en boucle). */
    fun deplacerAffectation(affectation: Affectation) {
        // The team is built only from the current affectations, deduplicated by cle. Someone with
        // no affectation can never receive one here.
        val equipe = affectations.map { it.technicien }.distinctBy { it.cle }.sortedBy { it.nom }
        // With fewer than two distinct technicians there is nobody to pass to, so nothing changes
        // and nothing is written.
        if (equipe.size < 2) return
        // Example: with the team sorted as Ana, Bo, Cy, an affectation held by Cy gives index (2 +
        // 1) % 3 = 0, so it moves to Ana. A holder missing from the team gives indexOfFirst -1, so
        // it goes to the first name.
        val suivant = equipe[(equipe.indexOfFirst { it.cle == affectation.technicien.cle } + 1) % equipe.size]
        // Matching is by data equality, so every identical copy of this affectation moves
        // together.
        affectations = affectations.map {
            if (it == affectation) it.copy(technicien = suivant) else it
        }
        stockage.ecrireAffectations(affectations)
    }

    /** On passe à autre chose. Le chantier repart propre, prêt pour le suivant. */
    fun oublierDocument() {
        // Only the document goes. Relevés, affectations and identity stay, unlike effacerChantier.
        stockage.effacerDocument()
        document = EtatDocument.Vide
    }

    // --- Saisie terrain -------------------------------------------------------------------------

    /** Un clic : ça tourne. */
    fun releverVite(store: Store) =
        relever(store, EtatStore.FONCTIONNEL, store.type, null, "")

    /** Un clic : ça ne tourne pas. */
    fun signalerPanne(store: Store) {
        relever(store, EtatStore.NON_FONCTIONNEL, store.type, null, "")
        // The panne message does not replace one already waiting, such as the request for a name
        // when no identity is set.
        if (derniereInfo == null) derniereInfo = "${store.numero} marqué hors service."
    }

    fun relever(store: Store, etat: EtatStore, type: TypeStore, terrasse: Boolean?, commentaire: String, photos: List<String> = emptyList()) {
        // A relevé cannot exist without an author, so nothing is stored until an identity is set.
        val t = moi ?: run { derniereInfo = "Indiquez d'abord votre nom, dans l'onglet Échange."; return }
        val releve = Releve(store.numero, etat, type, terrasse, commentaire, photos, t, System.currentTimeMillis())
        // The relevé is stored first, and the view is rebuilt from the full list that storage
        // returns.
        val tous = stockage.ajouterReleve(releve, chantier)
        // Je me fusionne avec moi-même pour recalculer la vue courante.
        fusion = Fusionneur.fusionner(listOf(PaquetEchange(auteur = t, chantier = chantier, cree = 0, releves = tous)))
    }

    /** Relevé complet saisi dans la fiche d'un store, retrouvé par son numéro. */
    fun ajouterReleve(numero: String, etat: EtatStore, type: TypeStore, terrasse: Boolean?, commentaire: String, photos: List<String>) {
        val store = stores.firstOrNull { it.numero == numero } ?: return
        relever(store, etat, type, terrasse, commentaire, photos)
    }

    // --- Échange entre appareils ----------------------------------------------------------------

    /** Écrit mon paquet quelque part où je peux aller le chercher pour le partager. */
    fun preparerPartage(): File? {
        val t = moi ?: run { derniereInfo = "Indiquez d'abord votre nom."; return null }
        // The packet holds every merged relevé, including those received from others, so updates
        // can be passed along from device to device.
        val paquet = PaquetEchange(auteur = t, chantier = chantier, cree = System.currentTimeMillis(),
            releves = fusion.releves, affectations = affectations)
        val dossier = File(getApplication<Application>().filesDir, "chantier/partage").apply { mkdirs() }
        // Only ASCII letters and digits are kept from the name, and the time is in seconds.
        // Example: "Jean-Luc" at 1700000000000 ms gives releves-JeanLuc-1700000000.json. Two calls
        // in the same second write to the same file.
        val nom = "releves-${t.nom.replace(Regex("[^A-Za-z0-9]"), "")}-${System.currentTimeMillis() / 1000}.json"
        // A write failure returns null instead of throwing.
        return runCatching { File(dossier, nom).apply { writeText(PaquetJson.ecrire(paquet)) } }.getOrNull()
    }

    /** Même paquet, mais envoyé vers une cible choisie plutôt que loin dans les fichiers. */
    fun exporterPaquet(uri: Uri): Boolean {
        val t = moi ?: return false
        return runCatching {
            val paquet = PaquetEchange(auteur = t, chantier = chantier, cree = System.currentTimeMillis(),
                releves = fusion.releves, affectations = affectations)
            getApplication<Application>().contentResolver.openOutputStream(uri)!!
                .use { it.write(PaquetJson.ecrire(paquet).toByteArray()) }
            derniereInfo = "Mise à jour prête. Envoyez le fichier à vos collègues."
        }.isSuccess
    }

    /** Reçoit un paquet, peu importe le chemin qu'il a fait pour arriver sur cet appareil. */
    fun importerPaquet(uri: Uri) {
        runCatching {
            getApplication<Application>().contentResolver.openInputStream(uri)!!
                .use { it.readBytes().decodeToString() }
        }.onSuccess { importerTexte(it) }
            .onFailure { derniereInfo = it.message ?: "Ce fichier n'a pas pu être lu." }
    }

    /** Reçoit un paquet collé en texte : la moitié « texte » de [importerPaquet]. */
    fun importerTexte(texte: String) {
        // An identity is required because absorber files the incoming relevés under it.
        val t = moi ?: run { derniereInfo = "Indiquez d'abord votre nom."; return }
        val resultat = runCatching {
            val paquet = PaquetJson.lire(texte)

            // Dès qu'un fichier est reçu, on enregistre l'expéditeur dans la base locale.
            majTechnicien(paquet.auteur.nom, paquet.auteur.appareil, "Technicien")
            // On enregistre également tous les techniciens référencés dans les relevés
            paquet.releves.map { it.technicien }.distinctBy { it.cle }.forEach { techRelevé ->
                majTechnicien(techRelevé.nom, techRelevé.appareil, "Technicien")
            }
            paquet.affectations.map { it.technicien }.distinctBy { it.cle }.forEach { techAffect ->
                majTechnicien(techAffect.nom, techAffect.appareil, "Technicien")
            }

            val nouveaux = stockage.absorber(paquet, t, chantier)
            // Affectations and the merge are both reloaded from storage, so they reflect what
            // absorber actually kept.
            affectations = stockage.lireAffectations()
            fusion = Fusionneur.fusionner(listOf(PaquetEchange(auteur = t, chantier = chantier, cree = 0,
                releves = stockage.lireReleves())))
            // The message counts only the relevés that absorber reports as new. A packet already
            // received gives 0.
            derniereInfo = when (nouveaux) {
                0 -> "Rien de nouveau : vous aviez déjà tout."
                1 -> "1 relevé ajouté, de ${paquet.auteur.nom}."
                else -> "$nouveaux relevés ajoutés, de ${paquet.auteur.nom}."
            }
        }
        resultat.onFailure { derniereInfo = it.message ?: "Ce fichier n'a pas pu être lu." }
    }

    /**
     * Départage le chantier entre les techniciens et prépare la mise à jour de chacun. Les noms
     * sont aussi enregistrés dans la base des techniciens.
     */
    fun repartir(noms: List<String>) {
        val c = document as? EtatDocument.Charge
            ?: run { derniereInfo = "Importez d'abord le document Excel."; return }
        val equipe = noms.map { nom -> 
            majTechnicien(nom, "a-definir", "Technicien") // On sauvegarde les noms rentrés !
            Technicien(nom, "a-definir") 
        }
        // The new split replaces all earlier affectations, both in memory and in storage.
        affectations = Repartiteur.repartir(c.feuilles, equipe)
        stockage.ecrireAffectations(affectations)
        derniereInfo = "Chantier réparti entre ${noms.size} techniciens. Envoyez-leur la mise à jour."
    }

    /** --- Gestion de Base de données (Backup / Export) --- */

    /**
     * Exporte la base de données SQLite vers un fichier .db sélectionné par l'utilisateur.
     */
    fun exporterBaseDeDonnees(uri: Uri) {
        val result = runCatching {
            val dbFile = getApplication<Application>().getDatabasePath(bddTechs.databaseName)
            if (!dbFile.exists()) {
                derniereInfo = "La base de données est vide ou introuvable."
                // This return leaves exporterBaseDeDonnees itself, not just the runCatching block,
                // so the success message below is never set.
                return
            }
            FileInputStream(dbFile).use { input ->
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use { output ->
                    input.copyTo(output)
                }
            }
            derniereInfo = "Base de données exportée avec succès."
        }
        result.onFailure { derniereInfo = "Échec de l'export: ${it.message}" }
    }

    /**
     * Importe un fichier .db existant et écrase l'actuelle base de données.
     */
    fun importerBaseDeDonnees(uri: Uri) {
        val result = runCatching {
            val dbFile = getApplication<Application>().getDatabasePath(bddTechs.databaseName)
            // Fermer l'helper avant d'écraser le fichier, et retirer ses journaux
            bddTechs.close()
            listOf("-journal", "-wal", "-shm").forEach { File(dbFile.path + it).delete() }
            getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
                dbFile.outputStream().use { output -> input.copyTo(output) }
            }
            // Only a fresh instance reads the new content, and the list shown on screen is
            // reloaded from it.
            bddTechs = BaseDeDonneesTechs(getApplication())
            techniciensDb = bddTechs.recupererTous() // Rafraîchissement de l'écran
            derniereInfo = "Base de données importée avec succès."
        }
        result.onFailure { derniereInfo = "Échec de l'import: ${it.message}" }
    }
}
