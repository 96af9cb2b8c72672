package fr.selnonex.verifstores.core

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Lecture des trois formats, analyse et mise en page d'un relevé. */
class TableurTest {

    private fun importer(octets: ByteArray) = LecteurTableur.lire(octets).flatMap(Importateur::importer)

    // Lignes de la feuille : l'en-tête est la ligne 1.
    private val attendus = listOf(
        Store("R+2", "A", "A201", "2A001", TypeStore.INTERIEUR, EtatStore.FONCTIONNEL, 2),
        Store("R+2", "A", "A202", "2A002", TypeStore.EXTERIEUR, EtatStore.NON_FONCTIONNEL, 3),
    )

    @Test
    fun unCsvDonneSesStores() {
        val csv = "Étage;Bloc;Local;Store;Type;État\nR+2;A;A201;2A001;Intérieur;Fonctionnel\nR+2;A;A202;2A002;Extérieur;HS\n"
        assertEquals(attendus, importer(csv.toByteArray()))
    }

    @Test
    fun unXlsxEcritSeRelitAvecLeReleveDuTerrain() {
        val rapport = Analyseur.analyser(attendus)
        val feuilles = Restructurateur.restructurer(rapport.stores, rapport, Reglages())
        val tech = Technicien("Ana", "tel-1")
        val releve = Releve("2A002", EtatStore.FONCTIONNEL, TypeStore.INCONNU, null, "réparé", emptyList(), tech, 1_000L)
        val sortie = ByteArrayOutputStream()
        XlsxEcrivain.ecrire(feuilles, Reglages(), sortie, mapOf("2A002" to releve))
        val relus = importer(sortie.toByteArray())
        assertEquals(listOf("2A001", "2A002"), relus.map { it.numero })
        assertEquals(listOf(EtatStore.FONCTIONNEL, EtatStore.FONCTIONNEL), relus.map { it.etat })
        assertEquals(listOf(TypeStore.INTERIEUR, TypeStore.EXTERIEUR), relus.map { it.type })
        assertEquals("R+2", LecteurTableur.lire(sortie.toByteArray()).single().nom)
    }

    @Test
    fun sansRepetitionLeLocalNApparaitQuUneFoisParGroupe() {
        val memeLocal = listOf(attendus[0], attendus[0].copy(numero = "2A003", ligneSource = 2))
        val rapport = Analyseur.analyser(memeLocal)
        val sortie = ByteArrayOutputStream()
        XlsxEcrivain.ecrire(Restructurateur.restructurer(memeLocal, rapport, Reglages()), Reglages(repeterLocal = false), sortie, emptyMap())
        assertEquals(listOf("A201", ""), importer(sortie.toByteArray()).map { it.local })
    }

    @Test
    fun unOdsDonneSesStores() {
        fun ligne(vararg c: String) = "<table:table-row>" +
            c.joinToString("") { "<table:table-cell><text:p>$it</text:p></table:table-cell>" } + "</table:table-row>"
        val contenu = "<office:document-content xmlns:office=\"o\" xmlns:table=\"t\" xmlns:text=\"x\"><office:body><office:spreadsheet>" +
            "<table:table table:name=\"R+2\">" + ligne("Étage", "Bloc", "Local", "Store", "Type", "État") +
            ligne("R+2", "A", "A201", "2A001", "Intérieur", "Fonctionnel") + ligne("R+2", "A", "A202", "2A002", "Extérieur", "Non fonctionnel") +
            "</table:table></office:spreadsheet></office:body></office:document-content>"
        val ods = ByteArrayOutputStream()
        ZipOutputStream(ods).use { z ->
            z.putNextEntry(ZipEntry("mimetype")); z.write("application/vnd.oasis.opendocument.spreadsheet".toByteArray())
            z.putNextEntry(ZipEntry("content.xml")); z.write(contenu.toByteArray())
        }
        assertEquals(attendus, importer(ods.toByteArray()))
    }

    @Test
    fun lAnalyseTrouveDoublonIncoherencesEtChampManquant() {
        val stores = listOf(
            Store("R+2", "A", "", "2A001", TypeStore.INTERIEUR, EtatStore.FONCTIONNEL, 1),
            Store("R+2", "A", "", "2A001", TypeStore.INTERIEUR, EtatStore.NON_FONCTIONNEL, 2),
            Store("R+2", "A", "", "3B005", TypeStore.INCONNU, EtatStore.FONCTIONNEL, 3),
        )
        val rapport = Analyseur.analyser(stores)
        val doublon = rapport.anomalies.filterIsInstance<Anomalie.Doublon>().single()
        assertEquals(listOf(1, 2), doublon.lignes)
        assertEquals(GraviteAnomalie.BLOQUANTE, doublon.gravite)
        assertEquals("3", rapport.anomalies.filterIsInstance<Anomalie.EtageIncoherent>().single().deduit)
        assertEquals("B", rapport.anomalies.filterIsInstance<Anomalie.BlocIncoherent>().single().deduit)
        assertEquals("type", rapport.anomalies.filterIsInstance<Anomalie.ChampManquant>().single().champ)
        // Les bloquantes d'abord, puis les points à vérifier.
        assertEquals(rapport.anomalies.sortedBy { it.gravite.ordinal }, rapport.anomalies)
        assertTrue(rapport.resume().contains("1 doublon(s)"))
    }

    @Test
    fun laMiseEnPageSepareEtagesEtParites() {
        val stores = listOf(
            Store("R+3", "A", "", "3A002", TypeStore.INTERIEUR, EtatStore.FONCTIONNEL, 1),
            Store("R+2", "A", "", "2A002", TypeStore.INTERIEUR, EtatStore.FONCTIONNEL, 2),
            Store("R+2", "A", "", "2A001", TypeStore.INTERIEUR, EtatStore.FONCTIONNEL, 3),
        )
        val rapport = Analyseur.analyser(stores)
        val feuilles = Restructurateur.restructurer(stores, rapport, Reglages())
        assertEquals(listOf("R+2", "R+3"), feuilles.map { it.etage })
        assertEquals(listOf(Parite.IMPAIRS to listOf("2A001"), Parite.PAIRS to listOf("2A002")),
            feuilles[0].groupes.map { g -> g.parite to g.stores.map { it.numero } })
        val ensemble = Restructurateur.restructurer(stores, rapport, Reglages(uneFeuilleParEtage = false, separerPairsImpairs = false))
        assertEquals(listOf(3), ensemble.map { f -> f.groupes.single().stores.size })
    }
}
