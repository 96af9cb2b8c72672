package fr.selnonex.verifstores.core

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.selnonex.verifstores.doublures.ServiceIaLocal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Lecture d'une photo de tableau, sur l'appareil et par le service d'IA (doublures de stubs/). */
@RunWith(RobolectricTestRunner::class)
class LecturePhotoTest {

    private val contexte = ApplicationProvider.getApplicationContext<android.content.Context>()

    private val tableau = listOf(
        "Etage Bloc Store Type Etat",
        "R+2 A 2A001 Interieur Fonctionnel",
        "R+2 A 2A003 Exterieur Fonctionnel",
    )

    /** Le tableau dessiné en noir sur blanc, une colonne tous les 320 points. */
    private fun photo(lignes: List<String>): Uri {
        val image = BufferedImage(1700, 120 + 100 * lignes.size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
        lignes.forEachIndexed { i, l -> l.split(' ').forEachIndexed { j, m -> g.drawString(m, 40 + 320 * j, 110 + 100 * i) } }
        val fichier = File.createTempFile("tableau", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", fichier)
        return Uri.fromFile(fichier)
    }

    /** LectureOcr reçoit le résultat de la Task sur le fil principal : on fait tourner son Looper en attendant. */
    private fun lireSurLAppareil(photo: Uri) = runBlocking {
        val lecture = async(Dispatchers.IO) { LectureOcr.lire(contexte, photo) }
        while (!lecture.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); delay(10) }
        lecture.await()
    }

    @Test
    fun laPhotoSeLitSurLAppareil() {
        val lignes = lireSurLAppareil(photo(tableau))
        assertEquals(tableau.map { it.split(' ') }, lignes)
        val stores = Importateur.importer(XlsxLecteur.FeuilleBrute("photo", lignes))
        assertEquals(listOf("2A001", "2A003"), stores.map { it.numero })
        assertEquals(TypeStore.INTERIEUR, stores[0].type)
    }

    @Test
    fun laPhotoSeLitParLeService() {
        val service = ServiceIaLocal().demarrer()
        try {
            FournisseurIa.entries.forEach { f ->
                val r = ReglagesIa(fournisseur = f, cle = "k", adresse = service.adresse + "/v1")
                assertEquals(f.name, tableau.map { it.split(' ') }, runBlocking { CloudOcrService.lire(contexte, photo(tableau), r) })
            }
        } finally {
            service.arreter()
        }
    }

    @Test
    fun unePhotoBlancheNeDonneRien() {
        assertEquals(emptyList<List<String>>(), lireSurLAppareil(photo(emptyList())))
    }
}
