/*
 * Checks that PaquetJson writes and reads exchange packets without loss, and that Fusionneur
 * merges readings from several technicians. Duplicates are dropped, store numbers match regardless
 * of case, the latest reading is kept and conflicting states are flagged. Repartiteur.avancement
 * is then measured against that merge.
 */
package fr.selnonex.verifstores.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Paquets d'échange et fusion des relevés. */
class EchangeTest {

    private val ana = Technicien("Ana \"A\"", "tel-1")
    private val bo = Technicien("Bo", "tel-2")

    /**
     * Even timestamps set terrasse to true, and the note's newline and Ana's quoted name exercise
     * JSON escaping.
     */
    private fun releve(t: Technicien, numero: String, etat: EtatStore, quand: Long) =
        Releve(numero, etat, TypeStore.EXTERIEUR, quand % 2 == 0L, "note\nligne", listOf("p.jpg"), t, quand)

    @Test
    fun unPaquetSeRelitTelQuel() {
        val paquet = PaquetEchange(1, ana, "Mac19", 42L,
            listOf(releve(ana, "2A001", EtatStore.FONCTIONNEL, 10), releve(ana, "2A002", EtatStore.NON_CONTROLE, 11).copy(terrasse = null)),
            listOf(Affectation(bo, "R+2", "A", Parite.PAIRS)))
        assertEquals(paquet, PaquetJson.lire(PaquetJson.ecrire(paquet)))
        assertThrows(PaquetJson.FormatInvalide::class.java) { PaquetJson.lire("{\"auteur\":1}") }
    }

    @Test
    fun laFusionGardeLeDernierEtRepereLesDesaccords() {
        val fusion = Fusionneur.fusionner(listOf(
            PaquetEchange(auteur = ana, chantier = "", cree = 0, releves = listOf(releve(ana, "2a001", EtatStore.FONCTIONNEL, 10), releve(ana, "2A002", EtatStore.FONCTIONNEL, 11))),
            PaquetEchange(auteur = bo, chantier = "", cree = 0, releves = listOf(releve(bo, "2A001", EtatStore.NON_FONCTIONNEL, 20), releve(ana, "2A002", EtatStore.FONCTIONNEL, 11))),
        ))
        // Of four readings, the 2A002 one is identical in both packets, which leaves three; for
        // 2A001 the state at 20 beats the one at 10.
        assertEquals(3, fusion.releves.size)
        assertEquals(EtatStore.NON_FONCTIONNEL, fusion.courant.getValue("2A001").etat)
        assertEquals(listOf(10L, 20L), fusion.historique("2A001").map { it.horodatage })
        assertEquals("2A001", fusion.desaccords.single().numeroStore)
        // Only 2A001 of the two listed stores has readings, which gives 1 to 2.
        assertEquals(1 to 2, Repartiteur.avancement(listOf(Store("", "", "", "2A001", TypeStore.INCONNU, EtatStore.INCONNU, 1),
            Store("", "", "", "2A003", TypeStore.INCONNU, EtatStore.INCONNU, 2)), fusion))
    }
}
