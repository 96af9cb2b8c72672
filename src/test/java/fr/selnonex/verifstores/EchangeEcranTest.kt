/*
 * Exercises the Sync, Stats and Histo tabs end to end. It covers naming oneself, exporting a
 * packet and receiving it on what acts as a second device, pasting packet text that also assigns a
 * lot, sharing through a content provider, and checking history order and statistics. Packets are
 * built from readings timed at t0 plus whole minutes and serialised by PaquetJson. toucher scrolls
 * before clicking, and saisir targets the editable field that carries a given label.
 */
package fr.selnonex.verifstores

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.FournisseurIa
import fr.selnonex.verifstores.core.PaquetEchange
import fr.selnonex.verifstores.core.PaquetJson
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.core.Releve
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.Technicien
import fr.selnonex.verifstores.core.TypeStore
import fr.selnonex.verifstores.core.VisibiliteStats
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Les onglets Sync, Stats et Histo, menés depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EchangeEcranTest : AppliTest() {

    /**
     * Base timestamp in milliseconds. Every reading is placed a whole number of minutes after it,
     * which makes the durations in Stats predictable.
     */
    private val t0 = 1_700_000_000_000L

    /**
     * The device id is tel- followed by the name, so the same name always gives an equal
     * Technicien. For example, minute 45 gives t0 + 2 700 000 ms.
     */
    private fun releve(numero: String, nom: String, etat: EtatStore, minute: Int, commentaire: String = "") =
        Releve(numero, etat, TypeStore.INCONNU, null, commentaire, emptyList(), Technicien(nom, "tel-$nom"), t0 + minute * 60_000L)

    /**
     * The author is the first reading's technician, so an empty list would make first() throw. The
     * site is always c and the creation time always t0.
     */
    private fun paquet(releves: List<Releve>, affectations: List<Affectation> = emptyList()) = PaquetJson.ecrire(
        PaquetEchange(auteur = releves.first().technicien, chantier = "c", cree = t0, releves = releves, affectations = affectations),
    )


    /**
     * Scrolls first because Sync content may lie below the visible area. The wait lets the change
     * settle before the next check.
     */
    private fun toucher(texte: String) {
        compose.onNodeWithText(texte).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Requiring a text action alongside the label keeps a button with the same text from being
     * chosen. Replacement discards whatever the field held before.
     */
    private fun saisir(etiquette: String, texte: String) {
        compose.onNode(hasSetTextAction() and hasText(etiquette)).performScrollTo().performTextReplacement(texte)
        compose.waitForIdle()
    }

    @Test
    fun leNomSEnregistreEtLePaquetExporteSeRecoitSurUnAutreAppareil() {
        lancer()
        cliquer("Commencer sans fichier")
        cliquer("Sync")
        saisir("Nom", "Alice")
        toucher("Enregistrer")
        // The device id must survive a rename, as the equality check with Alice M on the same
        // appareil shows.
        val appareil = vm.moi!!.appareil
        assertTrue(texteEcran().contains("Appareil : $appareil"))
        saisir("Nom", "Alice M")
        toucher("Enregistrer")
        assertEquals(Technicien("Alice M", appareil), vm.moi)

        // One quick reading gives the packet some content. The empty paquet.json is then filled by
        // the export through the picker.
        vm.releverVite(vm.stores.first())
        compose.waitForIdle()
        val envoi = fichier("paquet.json", ByteArray(0))
        toucher("Exporter mon paquet")
        repondreAuSelecteur(envoi)
        assertTrue(texteEcran().contains("Mise à jour prête."))

        // Un autre appareil : autre nom, aucun chantier.
        scenario.close()
        // Deleting the chantier folder and naming the user Bruno makes the same app behave as a
        // second device with no site.
        File(contexte.filesDir, "chantier").deleteRecursively()
        seNommer("Bruno")
        lancer()
        cliquer("Sync")
        toucher("Recevoir un fichier")
        repondreAuSelecteur(envoi)
        // The first receipt adds Alice M's reading. Receiving the same file again must add
        // nothing.
        assertTrue(texteEcran().contains("1 relevé ajouté, de Alice M."))
        assertEquals(listOf("Alice M"), vm.fusion.releves.map { it.technicien.nom })
        cliquer("D'accord")
        toucher("Recevoir un fichier")
        repondreAuSelecteur(envoi)
        assertTrue(texteEcran().contains("Rien de nouveau : vous aviez déjà tout."))
    }

    @Test
    fun unTexteColleSeRecoitEtDonneMonLotEtMonRole() {
        seNommer("Bruno")
        lancer()
        cliquer("Commencer sans fichier")
        cliquer("Sync")
        assertTrue(texteEcran().contains("Aucun lot ne vous est attribué."))
        val numero = vm.stores.first().numero
        // The lot gives floor R+2 to Bruno with device tel-Bruno, the same identity seNommer sets
        // here. The progress line then counts only R+2 stores: 1 out of etage2.
        val lot = Affectation(Technicien("Bruno", "tel-Bruno"), "R+2", "")
        saisir("Paquet reçu en texte", paquet(listOf(releve(numero, "Alice", EtatStore.FONCTIONNEL, 0)), listOf(lot)))
        toucher("Recevoir ce texte")
        assertTrue(texteEcran().contains("1 relevé ajouté, de Alice."))
        cliquer("D'accord")
        val etage2 = vm.stores.count { it.etage == "R+2" }
        assertTrue(texteEcran().contains("1 / $etage2 stores relevés"))

        // Text that is not JSON must be rejected with an error and leave the single earlier
        // reading in place.
        saisir("Paquet reçu en texte", "bonjour")
        toucher("Recevoir ce texte")
        assertTrue(texteEcran().contains("JSON illisible"))
        cliquer("D'accord")
        assertEquals(1, vm.fusion.releves.size)

        toucher("Responsable")
        assertEquals(Role.RESPONSABLE, vm.role)

        // Le service d'IA : l'interrupteur s'enregistre seul, les champs par leur bouton.
        saisir("Clé d'API", "cle-123")
        toucher("gemini")
        toucher("Interpréter la lecture")
        // Only the toggle is saved at this point. The key typed above and the gemini choice are
        // still pending, so autoInterpretationOcr is the only value that differs from the
        // defaults.
        assertEquals(ReglagesIa(autoInterpretationOcr = true), vm.reglagesIa)
        toucher("Enregistrer le service")
        // The explicit save button commits the provider and the key next to the toggle already
        // stored.
        assertEquals(ReglagesIa(FournisseurIa.GEMINI, cle = "cle-123", autoInterpretationOcr = true), vm.reglagesIa)
    }

    @Test
    fun lePartageDonneUnLienLisibleParLeDestinataire() {
        seNommer("Alice")
        lancer()
        cliquer("Sync")
        toucher("Partager mon paquet")
        // shadowOf records the next started activity instead of running it. It must be a chooser
        // that wraps ACTION_SEND and grants read permission on the stream URI.
        val choix = shadowOf(activite()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        val envoi = choix.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envoi.action)
        assertTrue(envoi.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val lien = envoi.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", lien.scheme)
        assertEquals("fr.selnonex.verifstores.provider", lien.authority)
        // Opening the URI through the content resolver proves the provider serves the packet, and
        // its author is the identity set by seNommer.
        val texte = contexte.contentResolver.openInputStream(lien)!!.use { it.readBytes().decodeToString() }
        assertEquals(Technicien("Alice", "tel-Alice"), PaquetJson.lire(texte).auteur)
    }

    @Test
    fun lHistoriqueMontreLesDesaccordsEtLesStatsComptentLesReleves() {
        seNommer("Chloé")
        lancer()
        cliquer("Commencer sans fichier")
        val numero = vm.stores.first().numero
        // Three readings of one store: Alice marks it working at minutes 0 and 30, then Bruno
        // marks it broken at minute 45 with a comment. This disagreement must show in Histo.
        vm.importerTexte(paquet(listOf(
            releve(numero, "Alice", EtatStore.FONCTIONNEL, 0),
            releve(numero, "Alice", EtatStore.FONCTIONNEL, 30),
            releve(numero, "Bruno", EtatStore.NON_FONCTIONNEL, 45, "Moteur muet"),
        )))
        // Clears the import result directly instead of going through its dialog.
        vm.derniereInfo = null
        // Chloé reads a second store, giving 2 stores read and 4 readings from three technicians.
        vm.releverVite(vm.stores[1])
        compose.waitForIdle()

        cliquer("Histo")
        val histo = texteEcran()
        val desaccord = histo.indexOf("Le store $numero a été relevé différemment par Alice et Bruno")
        val bruno = histo.indexOf("Bruno · " + SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(t0 + 45 * 60_000L)))
        val alice = histo.indexOf("Alice · ")
        // The disagreement notice must come first, then Bruno's entry dated t0 + 45 min, then
        // Alice's, so newer readings are listed above older ones.
        assertTrue(histo, desaccord in 0 until bruno && bruno < alice)
        assertTrue(histo.contains("$numero · Non fonctionnel") && histo.contains("Moteur muet"))

        cliquer("Stats")
        var stats = texteEcran()
        assertTrue(stats, stats.contains("2 / ${vm.stores.size} stores relevés"))
        // Each state label is followed by its count on the next line. The first store counts as
        // Non fonctionnel after Bruno's latest reading, and the second as Fonctionnel.
        assertTrue(stats.contains("Non fonctionnel\n1") && stats.contains("Fonctionnel\n1"))
        assertFalse(stats.contains("Classement"))

        // The ranking shows other people as Technicien 1 and 2 while Chloé keeps her name. Alice's
        // two readings 30 minutes apart give 2 / 0.5 h = 4,0 readings per hour. A single reading
        // has no span, so its rate shows a dash.
        vm.changerReglagesApp(vm.reglagesApp.copy(modeGamerActif = true))
        compose.waitForIdle()
        stats = texteEcran()
        assertTrue(stats, stats.contains("1. Technicien 1 : 2 relevés en 0 h 30, 4,0 relevés/h"))
        assertTrue(stats.contains("2. Technicien 2 : 1 relevé en 0 h 00, —") && stats.contains("3. Chloé : 1 relevé"))
        // With PUBLIC visibility the real names replace the numbered labels.
        vm.changerReglagesApp(vm.reglagesApp.copy(visibiliteStats = VisibiliteStats.PUBLIC))
        compose.waitForIdle()
        assertTrue(texteEcran().contains("1. Alice : 2 relevés"))
    }
}
