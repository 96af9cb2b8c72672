/*
 * Reads a photographed table from the home screen. photo draws the rows into a PNG, and lirePhoto
 * hands it to the picker and waits for an expected message. One test reads on the device, cancels,
 * reads again, corrects a cell and imports. Another checks a blank image. The last sends the
 * reading to ServiceIaLocal as an OpenAI provider, then shows that strict offline mode brings
 * reading back to the device.
 */
package fr.selnonex.verifstores

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import fr.selnonex.verifstores.core.FournisseurIa
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.doublures.ServiceIaLocal
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lecture d'une photo de tableau depuis l'accueil : sur l'appareil ou par le service d'IA, puis relecture. */
@RunWith(RobolectricTestRunner::class)
class PhotoTest : AppliTest() {

    /**
     * A header plus two stores, with words separated by spaces and no accents, one word per
     * column. This gives 3 lines read and 2 stores imported.
     */
    private val tableau = listOf(
        "Etage Bloc Store Type Etat",
        "R+2 A 2A001 Interieur Fonctionnel",
        "R+1 B 1B020 Exterieur Fonctionnel",
    )

    /** Le tableau dessiné en noir sur blanc, une colonne tous les 320 points. */
    private fun photo(lignes: List<String>): File {
        // The height is 120 plus 100 per row, so three rows give 420 px. Baselines sit at 110, 210
        // and 310, and words start at x = 40, 360, 680, 1000 and 1320, all within the 1700 px
        // width.
        val image = BufferedImage(1700, 120 + 100 * lignes.size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
        lignes.forEachIndexed { i, l -> l.split(' ').forEachIndexed { j, m -> g.drawString(m, 40 + 320 * j, 110 + 100 * i) } }
        // The row count goes into the file name, so the blank image and the three-row image never
        // share a file.
        return File(contexte.cacheDir, "photo-${lignes.size}.png").apply { ImageIO.write(image, "png", this) }
    }

    private fun lirePhoto(fichier: File, attendu: String) {
        cliquer("Lire une photo du tableau")
        repondreAuSelecteur(fichier)
        // waitUntil keeps polling until the text appears, because the reading finishes later than
        // the click. It fails after 30 000 ms.
        compose.waitUntil(30_000) { texteEcran().contains(attendu) }
    }

    @Test
    fun laPhotoLueSurLAppareilSeRelitSeCorrigeEtSImporte() {
        lancer()
        lirePhoto(photo(tableau), "3 lignes lues sur la photo")
        assertTrue(texteEcran().contains("1B020"))
        cliquer("Annuler")
        assertTrue(texteEcran().contains("Choisir un tableur"))

        lirePhoto(photo(tableau), "3 lignes lues sur la photo")
        // Tapping the cell opens an editor with a single text field, which is set to 2A005 before
        // the correction is applied.
        cliquer("2A001")
        compose.onNode(hasSetTextAction()).performTextReplacement("2A005")
        cliquer("Corriger")
        cliquer("Importer")
        assertTrue(texteEcran().contains("2 stores"))
        scenario.close()
        lancer()
        // After a restart the imported stores are still there in row order, with the corrected
        // number.
        assertEquals(listOf("2A005", "1B020"), vm.stores.map { it.numero })
    }

    @Test
    fun unePhotoSansTexteLeDit() {
        lancer()
        lirePhoto(photo(emptyList()), "Aucun texte lisible sur cette photo.")
    }

    @Test
    fun leServiceDIaLitLaPhotoSaufEnHorsLigneStrict() {
        val service = ServiceIaLocal().demarrer()
        try {
            // Points the OpenAI provider at the local server's /v1 path, with photo reading by AI
            // switched on.
            stockage.ecrireReglagesIa(ReglagesIa(FournisseurIa.OPENAI, adresse = service.adresse + "/v1", cle = "k", utiliserIaPourLecturePhoto = true))
            lancer()
            assertTrue(texteEcran().contains("La photo sera lue par le service d'IA (openai)."))
            lirePhoto(photo(tableau), "3 lignes lues sur la photo")
            // demandes counts the requests the server received. It is one after the AI reading and
            // still one after the offline reading, so the second reading never reached the
            // service.
            assertEquals(1, service.demandes)
            cliquer("Importer")
            assertEquals(listOf("2A001", "1B020"), vm.stores.map { it.numero })

            scenario.close()
            // Le document lu est gardé : on l'oublie pour retrouver l'accueil.
            stockage.effacerDocument()
            // horsLigneStrict must win over the stored AI setting, as the home notice switching
            // back to on-device reading shows.
            stockage.ecrireReglagesApp(ReglagesApp(horsLigneStrict = true))
            lancer()
            assertTrue(texteEcran().contains("La photo est lue sur l'appareil"))
            lirePhoto(photo(tableau), "3 lignes lues sur la photo")
            assertEquals(1, service.demandes)
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            service.arreter()
        }
    }
}
