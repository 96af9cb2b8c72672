/*
 * Exercises the Terrain tab. It covers quick readings from row buttons, the store sheet with
 * state, comment and photos, the edit switch for creating, changing and deleting stores, and the
 * floor and block filters with hiding. bacASable opens the site started without a file, while
 * petitChantier imports a three-store CSV. Icon buttons are reached by their content description.
 * One test also damages the saved readings file to check that it is set aside.
 */
package fr.selnonex.verifstores

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.PositionStats
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** L'onglet Terrain : relevés, fiche du store, création, édition et suppression de stores. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerrainTest : AppliTest() {

    /**
     * Three stores on two floors: 2A001 and 2A002 on R+2 in bloc A, and 3B001 on R+3 in bloc B
     * with an empty state.
     */
    private val csv = "Étage;Bloc;Local;Store;Type;État\nR+2;A;A201;2A001;Intérieur;Fonctionnel\n" +
        "R+2;A;A202;2A002;Extérieur;HS\nR+3;B;B301;3B001;Intérieur;\n"


    private fun toucher(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    private fun saisir(champ: String, texte: String) {
        compose.onNode(hasText(champ) and hasSetTextAction()).performTextReplacement(texte)
        compose.waitForIdle()
    }

    private fun modeEdition() {
        // The edit mode control is the only node with the Switch role, so it is found by role
        // rather than by text.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        compose.waitForIdle()
    }

    private fun bacASable() { lancer(); cliquer("Commencer sans fichier"); cliquer("Terrain") }

    private fun petitChantier() {
        lancer(); cliquer("Choisir un tableur")
        repondreAuSelecteur(fichier("chantier.csv", csv.toByteArray()))
        cliquer("Terrain")
    }

    @Test
    fun releveRapidePanneEtReleveCompletParLaFiche() {
        seNommer("Ana"); bacASable()
        assertTrue(texteEcran().contains("Relevés au nom de Ana"))
        // A quick reading marks 2A001 as working, and the sheet then lists an entry under Ana.
        toucher("2A001 fonctionne")
        cliquer("2A001")
        val fiche = texteEcran()
        assertTrue(fiche, fiche.contains("Store 2A001") && fiche.contains("Étage : R+2") && fiche.contains("Ana · "))
        cliquer("Non contrôlé"); saisir("Commentaire", "Moteur lent")
        // Each photo gets different bytes, and the saved reading must end up with two distinct
        // photo entries, each present in the photos folder.
        repeat(2) { cliquer("Ajouter une photo"); repondreAuSelecteur(fichier("photo-$it.png", byteArrayOf(1, 2, it.toByte()))) }
        assertTrue(texteEcran().contains("2 photo(s) jointe(s)"))
        cliquer("Valider")
        assertEquals(EtatStore.NON_CONTROLE, vm.fusion.courant["2A001"]!!.etat)
        val photos = stockage.lireReleves().single { it.photos.isNotEmpty() }.photos
        assertEquals(2, photos.toSet().size)
        assertTrue(photos.all { File(stockage.dossierPhotos, it).exists() })
        assertEquals("Moteur lent", vm.fusion.courant["2A001"]!!.commentaire)
        assertTrue(texteEcran().contains("Non contrôlé"))
        cliquer("2A001")
        // Le plus récent d'abord : le relevé complet passe avant le relevé rapide.
        val historique = texteEcran().substringAfter("Historique").substringBefore("Relevé\n")
        assertTrue(historique, historique.indexOf("Non contrôlé") in 0 until historique.indexOf("Fonctionnel"))
        assertTrue(historique, historique.contains("2 photo(s)"))
        // Several Fermer nodes can be present at once; the first one closes the sheet.
        compose.onAllNodesWithText("Fermer")[0].performClick(); compose.waitForIdle()
        toucher("2A002 en panne")
        assertTrue(texteEcran().contains("2A002 marqué hors service."))
        cliquer("D'accord")
        assertTrue(texteEcran().contains("Non fonctionnel"))

        // Un fichier des relevés tronqué est gardé à côté, pas écrasé par le relevé suivant.
        scenario.close()
        val dossier = File(contexte.filesDir, "chantier")
        // Dropping the last 40 characters leaves a damaged file. After the next reading, some file
        // in the folder must still hold exactly that truncated text.
        val tronque = File(dossier, "releves.stores.json").readText().dropLast(40)
        File(dossier, "releves.stores.json").writeText(tronque)
        lancer(); cliquer("Terrain")
        toucher("2A003 fonctionne")
        assertTrue(dossier.listFiles()!!.any { it.isFile && it.readText() == tronque })
    }

    @Test
    fun sansIdentiteRienNEstReleve() {
        bacASable()
        toucher("2A001 fonctionne")
        // Without seNommer there is no identity, so the quick reading is refused and nothing is
        // recorded.
        assertTrue(texteEcran().contains("Indiquez d'abord votre nom, dans l'onglet Échange."))
        cliquer("D'accord")
        assertTrue(vm.fusion.releves.isEmpty())
        assertFalse(texteEcran().contains("Fonctionnel"))
    }

    @Test
    fun creerModifierEtSupprimerDesStores() {
        petitChantier()
        modeEdition()
        compose.onAllNodesWithText("Ajouter")[0].performClick(); compose.waitForIdle()
        // Creating a store with no number is refused with a prompt. The form is then filled in,
        // Extérieur is chosen, and the store is created again.
        cliquer("Créer")
        assertTrue(texteEcran().contains("Indiquez le numéro du store."))
        saisir("Numéro", "3B002"); saisir("Étage", "R+3"); saisir("Bloc", "B"); cliquer("Extérieur"); cliquer("Créer")
        assertTrue(texteEcran().contains("3B002"))
        cliquer("Doc")
        // The new store raises the Doc count from 3 to 4.
        assertTrue(texteEcran().contains("4 stores"))
        cliquer("Terrain"); modeEdition()
        toucher("Modifier 2A001")
        assertTrue(texteEcran().contains("Modifier le store 2A001"))
        saisir("Local", "A299"); cliquer("Enregistrer")
        assertTrue(texteEcran().contains("A299 · Intérieur"))
        toucher("Supprimer 2A002")
        // Deleting a floor asks for confirmation. Afterwards only 2A001 remains, since 3B001 and
        // the new 3B002 go with R+3.
        toucher("Supprimer Étage R+3")
        cliquer("Supprimer")
        assertEquals(listOf("2A001"), vm.stores.map { it.numero })
        assertFalse(texteEcran().contains("3B00"))
    }

    @Test
    fun filtresMasquesEtAvancement() {
        seNommer("Ana"); bacASable()
        // Floor R+6 and then block B narrow the list, so 6A001 disappears once B is chosen.
        cliquer("R+6")
        assertTrue(texteEcran().contains("6A001") && !texteEcran().contains("2A001"))
        cliquer("B")
        assertTrue(texteEcran().contains("6B001") && !texteEcran().contains("6A001"))
        toucher("6B001 fonctionne"); toucher("6B002 en panne"); cliquer("D'accord")
        // masquerOk hides working stores such as 6B001. positionStats TERRAIN shows progress on
        // this tab: 2 of 3000 read.
        vm.changerReglagesApp(vm.reglagesApp.copy(masquerOk = true, positionStats = PositionStats.TERRAIN))
        compose.waitForIdle()
        var texte = texteEcran()
        assertTrue(texte, texte.contains("2 / 3000 relevés") && !texte.contains("6B001") && texte.contains("6B002"))
        // This second filter also hides the broken 6B002, leaving unread stores such as 6B003.
        cliquer("Masquer ce qui est déjà relevé")
        texte = texteEcran()
        assertTrue(texte, !texte.contains("6B002") && texte.contains("6B003"))
    }
}
