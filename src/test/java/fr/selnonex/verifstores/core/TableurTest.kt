/*
 * Covers the spreadsheet chain: Analyseur reports anomalies in Store rows, Restructurateur lays
 * the stores out in sheets and groups under Reglages, and XlsxEcrivain writes the workbook.
 * LecteurTableur and Importateur then read it back. The tests pin the anomaly kinds and their
 * order, the split by floor and parity, and the repeterLocal option.
 */
package fr.selnonex.verifstores.core

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Analyse et mise en page d'un relevé. */
class TableurTest {

    /**
     * flatMap joins, in order, the stores Importateur takes from each item LecteurTableur returns.
     */
    private fun importer(octets: ByteArray) = LecteurTableur.lire(octets).flatMap(Importateur::importer)

    @Test
    fun sansRepetitionLeLocalNApparaitQuUneFoisParGroupe() {
        val store = Store("R+2", "A", "A201", "2A001", TypeStore.INTERIEUR, EtatStore.FONCTIONNEL, 2)
        val memeLocal = listOf(store, store.copy(numero = "2A003"))
        val rapport = Analyseur.analyser(memeLocal)
        val sortie = ByteArrayOutputStream()
        // The layout uses default Reglages but the writer gets repeterLocal = false, so the second
        // store sharing local A201 comes back with an empty local.
        XlsxEcrivain.ecrire(Restructurateur.restructurer(memeLocal, rapport, Reglages()), Reglages(repeterLocal = false), sortie, emptyMap())
        assertEquals(listOf("A201", ""), importer(sortie.toByteArray()).map { it.local })
    }

    @Test
    fun lAnalyseTrouveDoublonIncoherencesEtChampManquant() {
        // 2A001 twice with different states must give one blocking Doublon on rows 1 and 2. 3B005,
        // filed on R+2 block A, gives deduced floor 3 and block B. Only its INCONNU type counts as
        // a missing field, not the empty locals.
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
        // R+3 comes first in the input, yet its sheet follows R+2, and within that floor the odd
        // 2A001 precedes the even 2A002.
        assertEquals(listOf("R+2", "R+3"), feuilles.map { it.etage })
        assertEquals(listOf(Parite.IMPAIRS to listOf("2A001"), Parite.PAIRS to listOf("2A002")),
            feuilles[0].groupes.map { g -> g.parite to g.stores.map { it.numero } })
        val ensemble = Restructurateur.restructurer(stores, rapport, Reglages(uneFeuilleParEtage = false, separerPairsImpairs = false))
        assertEquals(listOf(3), ensemble.map { f -> f.groupes.single().stores.size })
    }
}
