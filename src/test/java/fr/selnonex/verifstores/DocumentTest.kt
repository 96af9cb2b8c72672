/*
 * Drives the Document tab through the file picker. One set of rows is imported as CSV, then as
 * ODS, then as XLSX written from the loaded state, and all three must give the same report. The
 * other tests cover an empty file and its two ways out, exporting the workbook after a breakdown,
 * a site started without a file surviving a restart, and exchange packets. Packets arrive either
 * in the launch intent or through onNewIntent while the app runs.
 */
package fr.selnonex.verifstores

import android.content.Intent
import android.net.Uri
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.LecteurTableur
import fr.selnonex.verifstores.core.PaquetEchange
import fr.selnonex.verifstores.core.PaquetJson
import fr.selnonex.verifstores.core.Releve
import fr.selnonex.verifstores.core.Technicien
import fr.selnonex.verifstores.core.TypeStore
import fr.selnonex.verifstores.core.XlsxEcrivain
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** L'onglet Document : import par le sélecteur, erreur, export, chantier sans fichier, paquet reçu au lancement. */
@RunWith(RobolectricTestRunner::class)
class DocumentTest : AppliTest() {

    /**
     * A header plus four rows. 2A001 appears twice with a different type and state, 2A004 is in
     * bloc B while its number carries A, and 3A005 has an empty type. verifierRapport expects 4
     * stores, 1 duplicate and 2 blocking problems, spread over floors R+2 and R+3.
     */
    private val lignes = listOf(
        listOf("Étage", "Bloc", "Local", "Store", "Type", "État"),
        listOf("R+2", "A", "A201", "2A001", "Intérieur", "Fonctionnel"),
        listOf("R+2", "A", "A202", "2A001", "Extérieur", "HS"),
        listOf("R+2", "B", "B201", "2A004", "Intérieur", "Fonctionnel"),
        listOf("R+3", "A", "A301", "3A005", "", "Fonctionnel"),
    )

    /**
     * Builds an ODS archive in memory. The zip holds only content.xml, with one table named Relevé
     * whose rows and cells mirror lignes, each cell's text inside a text:p element.
     */
    private fun ods(): ByteArray {
        val contenu = "<office:document-content xmlns:office=\"o\" xmlns:table=\"t\" xmlns:text=\"x\"><office:body><office:spreadsheet>" +
            "<table:table table:name=\"Relevé\">" + lignes.joinToString("") { l ->
                "<table:table-row>" + l.joinToString("") { "<table:table-cell><text:p>$it</text:p></table:table-cell>" } + "</table:table-row>"
            } + "</table:table></office:spreadsheet></office:body></office:document-content>"
        val sortie = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which finishes the archive. Reading sortie before the
        // close would give an incomplete zip.
        ZipOutputStream(sortie).use { z -> z.putNextEntry(ZipEntry("content.xml")); z.write(contenu.toByteArray()) }
        return sortie.toByteArray()
    }

    /**
     * Shared by all three formats, so CSV, ODS and XLSX must yield the same summary line and the
     * same three messages. defilerJusqua scrolls to each one so that messages below the fold are
     * still found.
     */
    private fun verifierRapport(nom: String) {
        val texte = texteEcran()
        assertTrue(texte, texte.contains(nom) && texte.contains("4 stores · 1 doublon(s) · 2 problème(s) bloquant(s)"))
        defilerJusqua("Le store 2A001 apparaît 2 fois, avec des valeurs DIFFÉRENTES", sousChaine = true)
        defilerJusqua("Le store 2A004 est déclaré au bloc B, son numéro indique A", sousChaine = true)
        defilerJusqua("Le store 3A005 n'a pas de type", sousChaine = true)
        defilerJusqua("R+3 · étage R+3")
    }

    @Test
    fun unTableurChoisiDonneSonRapportEtSesFeuilles() {
        lancer()
        cliquer("Choisir un tableur")
        // The CSV is lignes joined by semicolons. The value returned is the request the picker
        // received, and it must be an ACTION_OPEN_DOCUMENT.
        val demande = repondreAuSelecteur(fichier("suivi.csv", lignes.joinToString("\n") { it.joinToString(";") }.toByteArray()))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, demande.action)
        verifierRapport("suivi.csv")
        // The loaded document holds one sheet per floor, in the order R+2 then R+3.
        assertEquals(listOf("R+2", "R+3"), (vm.document as EtatDocument.Charge).feuilles.map { it.etage })

        defilerJusqua("Changer")
        cliquer("Changer")
        repondreAuSelecteur(fichier("suivi.ods", ods()))
        verifierRapport("suivi.ods")

        // The XLSX fixture is written from the sheets and settings just loaded from the ODS.
        // Re-importing it therefore checks that XlsxEcrivain output reads back through the import
        // path.
        val xlsx = ByteArrayOutputStream().also { XlsxEcrivain.ecrire((vm.document as EtatDocument.Charge).feuilles, (vm.document as EtatDocument.Charge).reglages, it, emptyMap()) }
        defilerJusqua("Changer")
        cliquer("Changer")
        repondreAuSelecteur(fichier("suivi.xlsx", xlsx.toByteArray()))
        verifierRapport("suivi.xlsx")
    }

    @Test
    fun unFichierVideMontreLErreurEtSesDeuxIssues() {
        lancer()
        cliquer("Choisir un tableur")
        // A zero-byte file must give the no-data error and offer both ways out. Creating stores by
        // hand leads to the fallback site named Mac19.
        repondreAuSelecteur(fichier("vide.csv", ByteArray(0)))
        val texte = texteEcran()
        assertTrue(texte.contains("Ce fichier ne contient aucune trame.") && texte.contains("Choisir un document"))
        cliquer("Créer les stores à la main")
        assertTrue(texteEcran().contains("Chantier de secours (Mac19)"))
    }

    @Test
    fun leBoutonEnregistrerExporteLeClasseurAvecLesReleves() {
        seNommer("Ana")
        lancer()
        cliquer("Choisir un tableur")
        repondreAuSelecteur(fichier("suivi.csv", lignes.joinToString("\n") { it.joinToString(";") }.toByteArray()))
        // The breakdown on 2A004 is recorded directly on the view model. The confirmation must be
        // dismissed before Enregistrer can be reached.
        vm.signalerPanne(vm.stores.first { it.numero == "2A004" })
        cliquer("D'accord")
        cliquer("Enregistrer")
        // An empty file is handed to the picker as the save target, and it is read back once the
        // export has filled it.
        val sortie = fichier("export.xlsx", ByteArray(0))
        repondreAuSelecteur(sortie)
        assertTrue(texteEcran().contains("Le document restructuré est enregistré."))
        val relu = LecteurTableur.lire(sortie.readBytes())
        // The reread workbook has one sheet per floor. The row for 2A004 must carry Non
        // fonctionnel and the name Ana given by seNommer.
        assertEquals(listOf("R+2", "R+3"), relu.map { it.nom })
        val ligne = relu[0].lignes.first { "2A004" in it }
        assertTrue(ligne.toString(), ligne.contains("Non fonctionnel") && ligne.contains("Ana"))
    }

    @Test
    fun leChantierSansFichierRevientApresUnRedemarrage() {
        lancer()
        cliquer("Commencer sans fichier")
        // Starting without a file loads a site of 3000 stores. After the scenario is closed and
        // relaunched, the name and the count must both come back.
        assertTrue(texteEcran().contains("3000 stores"))
        scenario.close()
        lancer()
        val texte = texteEcran()
        assertTrue(texte.contains("Chantier de secours (Mac19)") && texte.contains("3000 stores"))
    }

    @Test
    fun unPaquetOuvertAvecLAppliEstRecuSiLOnSEstNomme() {
        // Bo's packet holds a single reading of 2A001 on site Mac19. It is written to paquet.json
        // and opened by an ACTION_VIEW intent aimed at MainActivity with a JSON type.
        val bo = Technicien("Bo", "tel-bo")
        val paquet = PaquetEchange(auteur = bo, chantier = "Mac19", cree = 1, releves = listOf(
            Releve("2A001", EtatStore.FONCTIONNEL, TypeStore.INCONNU, null, "", emptyList(), bo, 5)))
        val intention = Intent(Intent.ACTION_VIEW).setClass(contexte, MainActivity::class.java)
            .setDataAndType(Uri.fromFile(fichier("paquet.json", PaquetJson.ecrire(paquet).toByteArray())), "application/json")
        lancer(intention)
        // With no name set, the packet is refused with a prompt. Once seNommer has run, the same
        // intent is accepted and the reading reaches the merged state.
        assertTrue(texteEcran().contains("Indiquez d'abord votre nom."))
        scenario.close()

        seNommer("Ana")
        lancer(intention)
        assertTrue(texteEcran().contains("1 relevé ajouté, de Bo."))
        assertEquals(EtatStore.FONCTIONNEL, vm.fusion.courant.getValue("2A001").etat)

        // Un second paquet ouvert pendant que l'appli tourne arrive par onNewIntent.
        cliquer("D'accord")
        val cy = Technicien("Cy", "tel-cy")
        val suivant = PaquetEchange(auteur = cy, chantier = "Mac19", cree = 2, releves = listOf(
            Releve("2A004", EtatStore.NON_FONCTIONNEL, TypeStore.INCONNU, null, "", emptyList(), cy, 6)))
        // Même intention (ActivityScenario suit l'activité par elle), fichier au contenu nouveau.
        fichier("paquet.json", PaquetJson.ecrire(suivant).toByteArray())
        // onNewIntent is protected, so it is called by reflection on the live activity.
        // waitForIdle lets Compose show the outcome before the assertion.
        scenario.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, intention)) }
        compose.waitForIdle()
        assertTrue(texteEcran().contains("1 relevé ajouté, de Cy."))
    }
}
