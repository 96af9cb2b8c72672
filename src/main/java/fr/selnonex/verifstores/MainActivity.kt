/*
 * Hosts the app's whole Compose interface in a single activity and passes user actions to the
 * shared VueModele. The activity picks the light or dark theme from the app settings. It imports a
 * received packet once from the launch intent, and again from each later intent, then draws
 * EcranApplication. That screen keeps the current tab and the open sheets in local state. It
 * registers system file pickers and save dialogs whose results go to the model. It draws the
 * review page, or the tabbed scaffold with its bottom sheets and info dialog. Holding a tab opens
 * a shortcut sheet through the raccourci modifier.
 */
package fr.selnonex.verifstores

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.ThemeApp
import fr.selnonex.verifstores.ui.Accueil
import fr.selnonex.verifstores.ui.Raccourci
import fr.selnonex.verifstores.ui.EcranEchange
import fr.selnonex.verifstores.ui.EcranHistorique
import fr.selnonex.verifstores.ui.EcranReglages
import fr.selnonex.verifstores.ui.EcranRelecture
import fr.selnonex.verifstores.ui.EcranStats
import fr.selnonex.verifstores.ui.EcranTerrain
import fr.selnonex.verifstores.ui.FeuilleDetailStore
import fr.selnonex.verifstores.ui.FeuilleEditionStore
import fr.selnonex.verifstores.ui.FeuilleNouveauStore
import fr.selnonex.verifstores.ui.FeuilleRaccourcis
import fr.selnonex.verifstores.ui.ThemeVerifStores

/**
 * The view model from viewModel() in setContent and the one from ViewModelProvider(this) in
 * onNewIntent are the same instance. Both are scoped to this activity with the default key, so an
 * import started in either place is seen by the Compose content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            val vm: VueModele = viewModel()
            val themeApp = vm.reglagesApp.theme
            // CLAIR and SOMBRE force the theme. SYSTEME follows the device's dark mode setting
            // instead.
            val sombre = when (themeApp) {
                ThemeApp.CLAIR -> false
                ThemeApp.SOMBRE -> true
                ThemeApp.SYSTEME -> isSystemInDarkTheme()
            }
            ThemeVerifStores(sombre) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Le paquet reçu n'est importé qu'une seule fois : rememberSaveable
                    // conserve l'indicateur lors d'une recréation de l'Activity
                    // (rotation d'écran, par exemple).
                    var recu by rememberSaveable { mutableStateOf(false) }
                    // The effect is keyed on Unit, so it runs when the content first enters
                    // composition. A recreated activity still holds the same intent, and the
                    // restored flag keeps it from importing that packet a second time.
                    LaunchedEffect(Unit) {
                        if (!recu) {
                            // The flag is set before the import is started, so the effect does not
                            // try again whether or not the import succeeds.
                            recu = true
                            // A null Uri means the action was neither SEND nor VIEW, or no file
                            // was attached. In that case the model is left untouched.
                            paquetRecu(intent)?.let { vm.importerPaquet(it) }
                        }
                    }
                    EcranApplication(vm)
                }
            }
        }
    }

    // Conserve la dernière intention reçue par l'Activity déjà ouverte, et importe son paquet.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, getIntent() returns this newer intent. If the activity is later
        // recreated, the LaunchedEffect does not import it again, because its saved flag is
        // already true.
        setIntent(intent)
        // The Compose content does not react to a new intent by itself, so the import is started
        // here directly.
        paquetRecu(intent)?.let { ViewModelProvider(this)[VueModele::class.java].importerPaquet(it) }
    }

    /** Uri du paquet joint à l'intention de lancement, s'il y en a une. */
    private fun paquetRecu(intent: Intent?): Uri? = when (intent?.action) {
        // ACTION_SEND carries the file in EXTRA_STREAM, as partagerPaquet sends it, while
        // ACTION_VIEW carries it as the intent data. Any other action, or a null intent, gives
        // null.
        Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM)
        Intent.ACTION_VIEW -> intent.data
        else -> null
    }
}

/** Types MIME acceptés pour le document Excel à importer. */
private val TYPES_EXCEL = arrayOf(
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-excel",
    "application/vnd.oasis.opendocument.spreadsheet",
    "text/csv",
    "text/comma-separated-values",
    "text/plain",
    "application/octet-stream"
)

/** Types MIME acceptés pour un paquet de relevés. */
private val TYPES_PAQUET = arrayOf("application/json", "text/plain", "*/*")

/**
 * Associe un appui simple et un appui maintenu au même élément.
 */
private fun Modifier.raccourci(
    onAppui: () -> Unit,
    onAppuiLong: () -> Unit,
): Modifier = pointerInput(Unit) {
    // Keyed on Unit, so the detector is not restarted when new lambdas are passed. The ones
    // captured at first composition stay in use, which is why they only set state for a fixed tab.
    // Watched in the Initial pass: the item's own click consumes the press before the Main pass.
    awaitEachGesture {
        // requireUnconsumed = false lets the press be seen even when the item itself consumes it.
        // Each run of awaitEachGesture handles exactly one press.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // tenu stays true only if the timeout expires before the finger lifts or the gesture is
        // cancelled.
        var tenu = true
        // For example, with a long-press timeout of 400 ms, lifting after 150 ms runs onAppui and
        // clears tenu. Holding past 400 ms makes withTimeoutOrNull give up before the clearing
        // line, so tenu stays true.
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            // waitForUpOrCancellation returns null when the gesture is cancelled. Then neither
            // callback runs, because tenu is still cleared just after.
            if (waitForUpOrCancellation(PointerEventPass.Initial) != null) onAppui()
            tenu = false
        }
        // A hold longer than the timeout triggers onAppuiLong and never onAppui.
        if (tenu) onAppuiLong()
    }
}

/**
 * Partage le paquet de relevés préparé par le modèle via le sélecteur
 * d'envoi du système. Ne fait rien si aucun paquet n'a pu être préparé.
 */
private fun partagerPaquet(contexte: Context, vm: VueModele) {
    // preparerPartage yields the file to send, or null, in which case no chooser is shown at all.
    val fichier = vm.preparerPartage() ?: return
    // The authority is the package name plus ".provider". getUriForFile throws unless a
    // FileProvider with that exact authority exposes the directory holding the file.
    val lien = FileProvider.getUriForFile(
        contexte, "${contexte.packageName}.provider", fichier
    )
    // The application/json type and the EXTRA_STREAM extra are what paquetRecu reads back on the
    // receiving side through its ACTION_SEND branch.
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, lien)
        putExtra(Intent.EXTRA_SUBJECT, "Vérif Stores — mes relevés")
        putExtra(
            Intent.EXTRA_TEXT,
            "Mes relevés du chantier. Ouvre-les avec « Recevoir » dans Vérif Stores : " +
                "l'ordre n'a pas d'importance, et recevoir deux fois le même fichier " +
                "ne pose aucun problème.",
        )
        // Autorise l'application destinataire à lire le fichier partagé.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // contexte comes from LocalContext, which here is the activity, so starting the chooser needs
    // no new-task flag.
    contexte.startActivity(Intent.createChooser(envoi, "Envoyer mes relevés"))
}

/**
 * onglet survives recreation through rememberSaveable. detail and raccourciOnglet use plain
 * remember, so their sheets close after a rotation. Every launcher is registered before the early
 * return for the review page, so they stay registered whichever screen is drawn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranApplication(vm: VueModele = viewModel()) {
    // partagerPaquet needs a Context to build the content Uri and start the chooser.
    val contexte = LocalContext.current
    var onglet by rememberSaveable { mutableStateOf(Onglet.DOCUMENT) }
    var detail by remember { mutableStateOf<Store?>(null) }
    // This is the tab whose shortcut sheet is open after a long press; null means no sheet is
    // open.
    var raccourciOnglet by remember { mutableStateOf<Onglet?>(null) }

    /** Sélecteur de fichier du système pour le document Excel. */
    val choisir = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) vm.importerDocument(uri, nomLisible(uri))
    }

    /** Enregistrement du « document restructuré » à l'endroit choisi. */
    val enregistrerExcel = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(TYPES_EXCEL[0]),
    ) { uri ->
        if (uri != null) {
            // The Boolean result of exporterExcel picks the message. Setting derniereInfo opens
            // the AlertDialog at the end of this screen. The save dialog was created with
            // TYPES_EXCEL[0], the .xlsx type.
            vm.derniereInfo =
                if (vm.exporterExcel(uri)) "Le document restructuré est enregistré."
                else "L'export a échoué."
        }
    }

    // Export et import d'un paquet de relevés.
    val enregistrerPaquet = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> if (uri != null) vm.exporterPaquet(uri) }
    // A cancelled picker or save dialog returns a null uri, which every launcher here ignores.
    val choisirPaquet = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) vm.importerPaquet(uri) }

    // Sauvegarde et restauration de la base de données complète.
    val enregistrerBDD = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri -> if (uri != null) vm.exporterBaseDeDonnees(uri) }
    // Only the chosen Uri is handed over. What happens to the current data is decided by
    // importerBaseDeDonnees.
    val choisirBDD = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) vm.importerBaseDeDonnees(uri) }

    /** Lecture d'une photo de relevé, par l'IA si le réglage l'autorise. */
    val photo = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // The IA setting is read when the result arrives, not when the picker was opened, so a
            // change in between is taken into account.
            vm.lirePhoto(uri, vm.reglagesIa.utiliserIaPourLecturePhoto)
        }
    }

    // La page de relecture remplace l'application tant qu'elle est ouverte.
    vm.relecture?.let { lignes ->
        EcranRelecture(lignes, { vm.relecture = null }, { corrigees -> vm.importerRelecture(corrigees) })
        // Returning here skips the Scaffold and every sheet and dialog below it, including
        // derniereInfo. This lasts until relecture becomes null, which the close callback does.
        return
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Vérif Stores") }) },
        bottomBar = {
            NavigationBar {
                // Bar items follow the Onglet declaration order. A tap selects the tab through
                // both onClick and the raccourci modifier, and both set the same value.
                Onglet.entries.forEach { o ->
                    NavigationBarItem(
                        selected = onglet == o,
                        onClick = { onglet = o },
                        icon = { Icon(o.icone, null) },
                        label = { Text(o.libelle) },
                        modifier = Modifier.raccourci(
                            onAppui = { onglet = o },
                            onAppuiLong = { raccourciOnglet = o },
                        ),
                    )
                }
            }
        },
        floatingActionButton = {
            AnimatedVisibility(
                visible = onglet == Onglet.DOCUMENT && vm.document is EtatDocument.Charge,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The button shows only on the Document tab once a document is loaded. It opens
                // the same save dialog as the Options tab and the EXPORTER shortcut, suggesting
                // the same file name.
                ExtendedFloatingActionButton(
                    onClick = { enregistrerExcel.launch("document-restructure.xlsx") },
                    icon = { Icon(Icons.Default.Save, null) },
                    text = { Text("Enregistrer") },
                )
            }
        },
    ) { p ->
        Box(Modifier.padding(p).fillMaxSize()) {
            // Only the selected tab is composed, so state remembered inside a branch is dropped
            // when the tab changes.
            when (onglet) {
                // The Excel picker filters on TYPES_EXCEL, while the photo picker accepts any
                // image type.
                Onglet.DOCUMENT -> OngletDocument(
                    vm, { choisir.launch(TYPES_EXCEL) }, { photo.launch(arrayOf("image/*")) }
                )
                Onglet.TERRAIN -> {
                    // An empty store list shows only the invitation, so neither store sheet can
                    // open.
                    if (vm.stores.isEmpty()) {
                        Invitation(Icons.Default.Checklist, "Importez d'abord le document Excel, dans l'onglet Document.")
                    } else {
                        // These are remembered inside this branch, so an open creation or edit
                        // sheet disappears when the tab changes or the list empties.
                        var editionStore by remember { mutableStateOf<Store?>(null) }
                        var creationStore by remember { mutableStateOf(false) }
                        EcranTerrain(
                            vm.stores,
                            vm.fusion,
                            vm.reglagesApp,
                            { vm.signalerPanne(it) },
                            { detail = it },
                            { vm.releverVite(it) },
                            { creationStore = true },
                            { editionStore = it },
                            { vm.supprimerStore(it) },
                            vm.moi?.nom,
                        )
                        if (creationStore) {
                            ModalBottomSheet(onDismissRequest = { creationStore = false }) {
                                // The form callback returns the model's result. null closes the
                                // sheet; any other value keeps it open and goes back to the form.
                                FeuilleNouveauStore({ creationStore = false }) { numero, etage, bloc, local, type ->
                                    val v = vm.ajouterStore(numero, etage, bloc, local, type)
                                    if (v == null) creationStore = false
                                    v
                                }
                            }
                        }
                        editionStore?.let { s ->
                            ModalBottomSheet(onDismissRequest = { editionStore = null }) {
                                // Same contract as creation: a null result from modifierStore
                                // closes the sheet. The store number always comes from s, so it
                                // cannot be changed here.
                                FeuilleEditionStore(s, { editionStore = null }) { etage, bloc, local ->
                                    val v = vm.modifierStore(s.numero, etage, bloc, local)
                                    if (v == null) editionStore = null
                                    v
                                }
                            }
                        }
                    }
                }
                Onglet.ECHANGE -> {
                    EcranEchange(
                        vm.moi,
                        vm.reglagesIa,
                        vm.stores,
                        vm.fusion,
                        vm.affectations,
                        { vm.definirIdentite(it) },
                        { vm.definirReglagesIa(it) },
                        { enregistrerPaquet.launch("verifstores-releves.json") },
                        { choisirPaquet.launch(TYPES_PAQUET) },
                        { vm.importerTexte(it) },
                        { partagerPaquet(contexte, vm) },
                        vm.role,
                        { vm.changerRole(it) },
                    )
                }
                // Stats and Historique only read the stores and the fusion data; they get no
                // callbacks.
                Onglet.STATS -> EcranStats(vm.stores, vm.fusion, vm.reglagesApp, vm.moi?.nom)
                Onglet.HISTORIQUE -> EcranHistorique(vm.fusion)
                // The document's own settings are passed only while a document is loaded, and null
                // otherwise. The database save dialog suggests a fixed file name.
                Onglet.REGLAGES -> EcranReglages(
                    vm.moi,
                    vm.reglagesIa,
                    vm.document.let { if (it is EtatDocument.Charge) it.reglages else null },
                    vm.reglagesApp,
                    { vm.definirIdentite(it) },
                    { vm.definirReglagesIa(it) },
                    { vm.changerReglages(it) },
                    { vm.changerReglagesApp(it) },
                    { partagerPaquet(contexte, vm) },
                    vm.affectations,
                    vm.stores,
                    vm.fusion,
                    { vm.repartir(it) },
                    { vm.deplacerAffectation(it) },
                    { enregistrerExcel.launch("document-restructure.xlsx") },
                    { vm.commencerSansFichier() },
                    vm.role,
                    vm.techniciensDb,
                    { nom, appareil, fonction -> vm.majTechnicien(nom, appareil, fonction) },
                    { vm.supprimerTechnicien(it) },
                    { enregistrerBDD.launch("verif-stores-savepoint.db") },
                    { choisirBDD.launch(TYPES_EXCEL) },
                    { vm.effacerChantier() },
                )
            }
        }
    }

    // The detail sheet is drawn after the Scaffold, so it overlays whichever tab set it. The
    // history is read again from vm.fusion at each composition.
    detail?.let { s ->
        ModalBottomSheet(onDismissRequest = { detail = null }) {
            // The scroll keeps a long form together with its history reachable inside the sheet.
            Box(Modifier.verticalScroll(rememberScrollState())) {
                FeuilleDetailStore(s, vm.fusion.historique(s.numero), { detail = null }) { etat, type, terrasse, commentaire, photos ->
                    vm.ajouterReleve(s.numero, etat, type, terrasse, commentaire, photos)
                    // The sheet closes once the reading is handed to ajouterReleve. Dismissing it
                    // instead discards the form.
                    detail = null
                }
            }
        }
    }

    // Feuille de raccourcis propre à l'onglet visé par un appui maintenu.
    raccourciOnglet?.let { cible ->
        ModalBottomSheet(onDismissRequest = { raccourciOnglet = null }) {
            // The Boolean tells the sheet whether a document is loaded. Each chosen action first
            // clears raccourciOnglet, so the sheet closes before the action runs.
            FeuilleRaccourcis(
                cible,
                vm.role,
                vm.document is EtatDocument.Charge,
                { raccourciOnglet = null },
                { action ->
                    raccourciOnglet = null
                    when (action) {
                        Raccourci.CHOISIR_FICHIER -> choisir.launch(TYPES_EXCEL)
                        Raccourci.EXPORTER -> enregistrerExcel.launch("document-restructure.xlsx")
                        Raccourci.ENVOYER -> partagerPaquet(contexte, vm)
                        Raccourci.RECEVOIR -> choisirPaquet.launch(TYPES_PAQUET)
                        Raccourci.OUBLIER -> vm.oublierDocument()
                        Raccourci.TERRAIN -> onglet = Onglet.TERRAIN
                        Raccourci.HISTORIQUE -> onglet = Onglet.HISTORIQUE
                        // Starts without a file and then switches straight to the Terrain tab,
                        // where stores are created by hand.
                        Raccourci.SANS_FICHIER -> {
                            vm.commencerSansFichier()
                            onglet = Onglet.TERRAIN
                        }
                    }
                },
                { vm.changerRole(it) },
            )
        }
    }

    // Message d'information en attente.
    vm.derniereInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { vm.derniereInfo = null },
            confirmButton = { TextButton(onClick = { vm.derniereInfo = null }) { Text("D'accord") } },
            text = { Text(info) },
            shape = RoundedCornerShape(22.dp),
        )
    }
}

@Composable
private fun Invitation(icone: ImageVector, texte: String) {
    // This is a centred placeholder, used here when the Terrain tab has no stores yet.
    Column(Modifier.fillMaxSize().padding(36.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icone, null, modifier = Modifier.size(46.dp), tint = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(16.dp))
        Text(texte, color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

/** L'onglet Document affiche les quatre états du document importé (vide,
 *  chargement, erreur, chargé). */
@Composable
private fun OngletDocument(vm: VueModele, onChoisirExcel: () -> Unit, onChoisirPhoto: () -> Unit) {
    // The smart cast on d gives access to the Erreur message and the Charge contents without
    // reading vm.document again.
    when (val d = vm.document) {
        // En hors-ligne strict, la photo reste sur l'appareil : l'accueil ne promet pas l'IA.
        EtatDocument.Vide -> Accueil(
            if (vm.reglagesApp.horsLigneStrict) ReglagesIa() else vm.reglagesIa,
            onChoisirExcel,
            onChoisirPhoto,
            { vm.commencerSansFichier() },
        )
        EtatDocument.Chargement -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(); Spacer(Modifier.height(16.dp))
            Text("Lecture du document…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        is EtatDocument.Erreur -> Column(
            Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.errorContainer) {
                Icon(Icons.Outlined.ErrorOutline, null,
                    modifier = Modifier.padding(18.dp).size(38.dp),
                    tint = MaterialTheme.colorScheme.onErrorContainer)
            }
            Spacer(Modifier.height(20.dp))
            Text(d.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(26.dp))
            Button(onClick = onChoisirExcel, shape = RoundedCornerShape(14.dp)) {
                Icon(Icons.Default.FolderOpen, null); Spacer(Modifier.width(8.dp)); Text("Choisir un document")
            }
            Spacer(Modifier.height(10.dp))
            // Manual creation is offered after an error too, as on the empty screen.
            TextButton(onClick = { vm.commencerSansFichier() }) { Text("Créer les stores à la main") }
        }
        is EtatDocument.Charge -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The 96 dp bottom padding of the list keeps the last items clear of the floating Save
            // button that appears on this tab.
            item { BanniereEntete(d, onChoisirExcel) }
            item { CarteDocument(d) }
            // Each report panel is added only when its list is non-empty. A report with nothing to
            // flag shows just the header, the card, the title and the sheets.
            if (d.rapport.bloquantes.isNotEmpty()) item { PanneauAlertes(d) }
            if (d.rapport.aVerifier.isNotEmpty()) item { PanneauVerifications(d) }
            if (d.rapport.informatives.isNotEmpty()) item { PanneauInformations(d) }
            item { TitreOnglets() }
            // There is one list item per sheet, in the order of d.feuilles.
            items(d.feuilles) { feuille -> ContenuFeuille(feuille) }
        }
    }
}

/** Nom lisible d'un document importé (dernier segment de son identifiant). */
private fun nomLisible(uri: Uri): String =
    (uri.lastPathSegment ?: "document").substringAfterLast('/').substringAfterLast(':')
        .ifBlank { "document" }
