package fr.selnonex.verifstores.core

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Paquets d'échange, fusion des relevés et stockage local. */
class EchangeTest {

    private val ana = Technicien("Ana \"A\"", "tel-1")
    private val bo = Technicien("Bo", "tel-2")

    private fun releve(t: Technicien, numero: String, etat: EtatStore, quand: Long) =
        Releve(numero, etat, TypeStore.EXTERIEUR, quand % 2 == 0L, "note\nligne", listOf("p.jpg"), t, quand)

    @Test
    fun unPaquetSeRelitTelQuel() {
        val paquet = PaquetEchange(1, ana, "Mac19", 42L,
            listOf(releve(ana, "2A001", EtatStore.FONCTIONNEL, 10), releve(ana, "2A002", EtatStore.NON_CONTROLE, 11).copy(terrasse = null)),
            listOf(Affectation(bo, "R+2", "A", Parite.PAIRS)))
        assertEquals(paquet, PaquetJson.lire(PaquetJson.ecrire(paquet)))
        assertThrows(PaquetJson.FormatInvalide::class.java) { PaquetJson.lire("{\"auteur\":1}") }
        assertThrows(PaquetJson.FormatInvalide::class.java) { PaquetJson.lire("pas du json") }
    }

    @Test
    fun laFusionGardeLeDernierEtRepereLesDesaccords() {
        val fusion = Fusionneur.fusionner(listOf(
            PaquetEchange(auteur = ana, chantier = "", cree = 0, releves = listOf(releve(ana, "2a001", EtatStore.FONCTIONNEL, 10), releve(ana, "2A002", EtatStore.FONCTIONNEL, 11))),
            PaquetEchange(auteur = bo, chantier = "", cree = 0, releves = listOf(releve(bo, "2A001", EtatStore.NON_FONCTIONNEL, 20), releve(ana, "2A002", EtatStore.FONCTIONNEL, 11))),
        ))
        assertEquals(3, fusion.releves.size)
        assertEquals(EtatStore.NON_FONCTIONNEL, fusion.courant.getValue("2A001").etat)
        assertEquals(listOf(10L, 20L), fusion.historique("2A001").map { it.horodatage })
        assertEquals("2A001", fusion.desaccords.single().numeroStore)
        assertEquals(1 to 2, Repartiteur.avancement(listOf(Store("", "", "", "2A001", TypeStore.INCONNU, EtatStore.INCONNU, 1),
            Store("", "", "", "2A003", TypeStore.INCONNU, EtatStore.INCONNU, 2)), fusion))
    }

    @Test
    fun leStockageGardeToutEtNAbsorbeQueLeNouveau() {
        val dossier = Files.createTempDirectory("chantier").toFile()
        val stockage = Stockage(dossier)
        val stores = EtatStore.entries.mapIndexed { i, e -> Store("R+2", "A", "L\t$i", "2A00$i", TypeStore.entries[i], e, i + 1) }
        stockage.ecrireDocument("suivi.xlsx", stores)
        stockage.ecrireIdentite(ana)
        stockage.ecrireRole(Role.ADMIN)
        val app = ReglagesApp(ThemeApp.SOMBRE, masquerOk = true, positionStats = PositionStats.TERRAIN)
        stockage.ecrireReglagesApp(app)
        val ia = ReglagesIa(FournisseurIa.OPENAI, cle = "k", utiliserIaPourLecturePhoto = true)
        stockage.ecrireReglagesIa(ia)
        stockage.ajouterReleve(releve(ana, "2A001", EtatStore.FONCTIONNEL, 10), "suivi.xlsx")

        val relu = Stockage(dossier)
        assertEquals("suivi.xlsx" to stores, relu.lireDocument())
        assertEquals(ana, relu.lireIdentite())
        assertEquals(Role.ADMIN, relu.lireRole())
        assertEquals(app, relu.lireReglagesApp())
        assertEquals(ia, relu.lireReglagesIa())
        assertEquals(1, relu.lireReleves().size)

        val recu = PaquetEchange(auteur = bo, chantier = "", cree = 5, releves = listOf(releve(ana, "2A001", EtatStore.FONCTIONNEL, 10), releve(bo, "2A002", EtatStore.NON_FONCTIONNEL, 30)),
            affectations = listOf(Affectation(bo, "", "A")))
        assertEquals(1, relu.absorber(recu, ana, "suivi.xlsx"))
        assertEquals(0, relu.absorber(recu, ana, "suivi.xlsx"))
        assertEquals(2, Stockage(dossier).lireReleves().size)
        assertEquals(recu.affectations, relu.lireAffectations())

        relu.effacerTout()
        assertNull(relu.lireDocument())
        assertEquals(ana, relu.lireIdentite())
    }
}
