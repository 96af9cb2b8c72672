/*
 * Pins DialogueIa's three dialects. Every FournisseurIa body must be JSON holding the base64 image
 * and the prompt, every reply envelope must give the same rows, and error or empty replies must
 * throw ErreurIa. It also checks the Gemini address, the Anthropic version header and how
 * EtatStore parses its labels.
 */
package fr.selnonex.verifstores.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Requêtes et réponses des trois dialectes du service d'IA. */
class DialogueIaTest {

    @Test
    fun chaqueCorpsEstDuJsonQuiPorteImageEtConsigne() {
        // Only Gemini gets autoInterpretationOcr on, so the loop checks that setting both on and
        // off.
        FournisseurIa.entries.forEach { f ->
            val r = ReglagesIa(fournisseur = f, cle = "k", autoInterpretationOcr = f == FournisseurIa.GEMINI)
            // Parsing the body back first makes invalid JSON fail here instead of passing on a
            // plain substring match.
            val corps = PaquetJson.lireJsonBrut(DialogueIa.corps(r, "QUJD", "image/png")).toString()
            assertEquals(f.name, true, corps.contains("QUJD"))
            assertEquals(f.name, true, corps.contains(DialogueIa.invite(r)))
        }
        assertEquals("https://h/v/gemini-x:generateContent",
            DialogueIa.adresse(ReglagesIa(FournisseurIa.GEMINI, modele = "gemini-x", adresse = "https://h/v/")))
        assertEquals("2023-06-01", DialogueIa.entetes(ReglagesIa(FournisseurIa.ANTHROPIC))["anthropic-version"])
    }

    @Test
    fun leTexteSeLitDansChaqueEnveloppe() {
        val reponses = mapOf(
            FournisseurIa.ANTHROPIC to """{"content":[{"type":"text","text":"R+2;A;2A001;ok\n\"R+2\";A;2A003;HS"}]}""",
            FournisseurIa.GEMINI to """{"candidates":[{"content":{"parts":[{"text":"R+2;A;2A001;ok\n\"R+2\";A;2A003;HS"}]}}]}""",
            FournisseurIa.OPENAI to """{"choices":[{"message":{"content":"R+2;A;2A001;ok\n\"R+2\";A;2A003;HS"}}]}""",
        )
        reponses.forEach { (f, json) ->
            val lignes = DialogueIa.lignesDe(DialogueIa.texteDe(ReglagesIa(f), json))
            // The second row keeps the quotes around R+2, so lignesDe splits on ';' without
            // unquoting cells.
            assertEquals(listOf(listOf("R+2", "A", "2A001", "ok"), listOf("\"R+2\"", "A", "2A003", "HS")), lignes)
        }
        // The message inside an error envelope must become the exception's message.
        val refus = assertThrows(DialogueIa.ErreurIa::class.java) {
            DialogueIa.texteDe(ReglagesIa(), """{"error":{"message":"clé refusée"}}""")
        }
        assertEquals("clé refusée", refus.message)
        assertThrows(DialogueIa.ErreurIa::class.java) { DialogueIa.texteDe(ReglagesIa(), """{"content":[]}""") }
    }

    @Test
    fun lEtatSeRelitDepuisSonLibelleEtLesAbreviations() {
        // Every state but INCONNU must come back from its own libelle; surrounding spaces are
        // ignored and unknown words give INCONNU.
        EtatStore.entries.filter { it != EtatStore.INCONNU }.forEach { assertEquals(it, EtatStore.depuis(it.libelle)) }
        assertEquals(EtatStore.FONCTIONNEL, EtatStore.depuis(" OK "))
        assertEquals(EtatStore.NON_FONCTIONNEL, EtatStore.depuis("hs"))
        assertEquals(EtatStore.INCONNU, EtatStore.depuis("peut-être"))
    }
}
