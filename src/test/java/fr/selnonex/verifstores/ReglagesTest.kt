/*
 * Covers the Options tab. The tests check that sheet layout and preferences survive a restart,
 * that stores can be split between technicians and a lot handed on, and that the technicians
 * database round-trips through export and import. They also cover the admin-only danger zone and
 * the long-press shortcuts on tabs. When a test needs Responsable or Admin rights, the role is
 * written through stockage before launch.
 */
package fr.selnonex.verifstores

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import fr.selnonex.verifstores.core.Repartiteur
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.Technicien
import fr.selnonex.verifstores.core.ThemeApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** L'onglet Options, la répartition, la base des techniciens, la zone de danger et les raccourcis. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReglagesTest : AppliTest() {

    /** Remplit un champ de la fenêtre de dialogue ouverte. */
    private fun saisirDansLeDialogue(etiquette: String, texte: String) {
        // hasAnyAncestor(isDialog()) stops a field with the same label on the screen behind the
        // dialog, such as Nom, from being matched.
        compose.onNode(hasSetTextAction() and hasText(etiquette) and hasAnyAncestor(isDialog())).performTextReplacement(texte)
        compose.waitForIdle()
    }

    private fun appuiLong(texte: String) {
        // The long press opens the extra actions used below: the Doc shortcuts and the role choice
        // on Options.
        compose.onNodeWithText(texte).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    /** Amène le texte à l'écran, même au fond d'un élément de liste plus haut que l'écran. */
    private fun voir(texte: String) {
        defilerJusqua(texte)
        compose.onNodeWithText(texte).performScrollTo()
    }

    @Test
    fun laMiseEnPageChangeLesFeuillesEtLesPreferencesSurviventAuRedemarrage() {
        stockage.ecrireRole(Role.ADMIN)
        lancer()
        cliquer("Commencer sans fichier")
        cliquer("Options")
        voir("Une feuille par étage (Export Excel)")
        // Choosing one sheet per floor must change the Doc tab, which then has to show an entry
        // mentioning Tous les étages.
        cliquer("Une feuille par étage (Export Excel)")
        cliquer("Doc")
        defilerJusqua("Tous les étages", sousChaine = true)
        assertTrue(texteEcran().contains("Tous les étages"))

        cliquer("Options")
        // Theme and masquerOk are read back from vm after the relaunch, so both must be saved, not
        // just held in memory.
        cliquer("SOMBRE")
        cliquer("Masquer les stores OK")
        scenario.close()
        lancer()
        assertEquals(ThemeApp.SOMBRE, vm.reglagesApp.theme)
        assertTrue(vm.reglagesApp.masquerOk)
    }

    @Test
    fun repartirEntreDeuxNomsPuisPasserUnLotAuSuivant() {
        stockage.ecrireRole(Role.RESPONSABLE)
        seNommer("Alice")
        lancer()
        cliquer("Commencer sans fichier")
        cliquer("Options")
        voir("Répartir")
        // The two names are typed into the free-text field. After the split, the first lot shows 0
        // of 75 stores read.
        compose.onNodeWithText("Techniciens, séparés par des virgules").performTextInput("Alice, Bruno")
        cliquer("Répartir")
        cliquer("D'accord")
        val avant = vm.affectations
        assertEquals(setOf("Alice", "Bruno"), avant.map { it.technicien.nom }.toSet())
        assertTrue(texteEcran().contains("${avant[0].technicien.nom} · 0/75"))

        // Au suivant on the first lot hands it to the other name. Every other lot must stay
        // exactly as it was.
        compose.onAllNodesWithText("Au suivant")[0].performClick()
        compose.waitForIdle()
        assertEquals(if (avant[0].technicien.nom == "Alice") "Bruno" else "Alice", vm.affectations[0].technicien.nom)
        assertEquals(avant.drop(1), vm.affectations.drop(1))
        // Alice, nommée avant que son appareil soit connu, trouve son lot à l'onglet Sync.
        val lot = Repartiteur.lotDe(vm.stores, vm.affectations, Technicien("Alice", "a-definir"))
        cliquer("Sync")
        assertTrue(texteEcran().contains("0 / ${lot.size} stores relevés"))
    }

    @Test
    fun unTechnicienSAjouteSeModifieSExporteSeSupprimeEtSeReimporte() {
        stockage.ecrireRole(Role.ADMIN)
        lancer()
        cliquer("Options")
        voir("Aucun technicien enregistré")
        cliquer("Ajouter")
        saisirDansLeDialogue("Nom", "Chloé")
        saisirDansLeDialogue("Appareil", "a-definir")
        // Two Ajouter nodes exist at this point, one on the screen and one confirming the dialog.
        // Only the dialog's button is clicked.
        compose.onNode(hasText("Ajouter") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        // The entry is reached by its Habilitation line, which shows the device. The edit renames
        // it and adds a function.
        cliquer("Habilitation : a-definir")
        saisirDansLeDialogue("Nom", "Chloé M")
        saisirDansLeDialogue("Fonction", "Cheffe")
        cliquer("Valider")
        val equipe = listOf("Chloé M/a-definir/Cheffe")
        assertEquals(equipe, vm.techniciensDb.map { "${it.nom}/${it.appareil}/${it.fonction}" })

        voir("Exporter")
        cliquer("Exporter")
        // An empty equipe.db receives the export. It later serves as the import source once the
        // list has been emptied.
        val base = fichier("equipe.db", ByteArray(0))
        repondreAuSelecteur(base)
        cliquer("D'accord")
        voir("Habilitation : a-definir")
        // A long press on the entry deletes it at once, leaving the list empty with its
        // placeholder text.
        appuiLong("Habilitation : a-definir")
        assertTrue(vm.techniciensDb.isEmpty())
        assertTrue(texteEcran().contains("Aucun technicien enregistré"))

        cliquer("Importer")
        repondreAuSelecteur(base)
        cliquer("D'accord")
        assertEquals(equipe, vm.techniciensDb.map { "${it.nom}/${it.appareil}/${it.fonction}" })
        assertTrue(texteEcran().contains("Habilitation : a-definir"))
    }

    @Test
    fun laZoneDeDangerEstALAdminEtNEffaceQuApresConfirmation() {
        seNommer("Dana")
        lancer()
        cliquer("Commencer sans fichier")
        vm.releverVite(vm.stores.first())
        vm.repartir(listOf("Dana"))
        cliquer("D'accord")
        cliquer("Options")
        // Without the Admin role, neither the danger zone nor the technicians database is shown.
        assertFalse(texteEcran().contains("Zone de danger (Admin)"))
        assertFalse(texteEcran().contains("Base de données des techniciens"))

        // The role is changed by a long press on the Options tab, picking Admin, and closing the
        // chooser.
        appuiLong("Options")
        cliquer("Admin")
        cliquer("Fermer")
        assertEquals(Role.ADMIN, vm.role)
        voir("Zone de danger (Admin)")
        // The first attempt is cancelled and the document stays loaded. Only Tout effacer clears
        // the document, the readings and the assignments.
        cliquer("Effacer le chantier")
        cliquer("Annuler")
        assertTrue(vm.document is EtatDocument.Charge)
        cliquer("Effacer le chantier")
        cliquer("Tout effacer")
        assertEquals(EtatDocument.Vide, vm.document)
        assertTrue(vm.fusion.releves.isEmpty() && vm.affectations.isEmpty())
    }

    @Test
    fun unAppuiLongSurDocOuvreLesRaccourcisEtOublierGardeLesReleves() {
        seNommer("Eli")
        lancer()
        // With no document loaded, the shortcuts do not include Oublier ce document.
        appuiLong("Doc")
        assertFalse(texteEcran().contains("Oublier ce document"))
        cliquer("Fermer")
        cliquer("Commencer sans fichier")
        vm.releverVite(vm.stores.first())
        val releves = vm.fusion.releves
        assertEquals(1, releves.size)

        // Forgetting the document returns to the home screen but keeps the merged readings
        // unchanged.
        appuiLong("Doc")
        cliquer("Oublier ce document")
        assertTrue(texteEcran().contains("Choisir un tableur"))
        assertEquals(releves, vm.fusion.releves)
    }
}
