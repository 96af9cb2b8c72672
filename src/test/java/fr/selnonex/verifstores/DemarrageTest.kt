/*
 * Starts MainActivity on a 360×640 dp xhdpi screen with native graphics and checks the opening
 * view. Every tab label must appear, along with the spreadsheet button and the notice about
 * reading photos on the device. It also writes a capture named demarrage and prints its path.
 */
package fr.selnonex.verifstores

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Le démarrage : MainActivity s'ouvre sur l'accueil de l'onglet Document ; écrit target/demarrage.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DemarrageTest : AppliTest() {

    @Test
    fun lAppliSOuvreSurLAccueilAvecSixOnglets() {
        lancer()
        val texte = texteEcran()
        println("=== Écran de démarrage ===\n$texte\n=== capture : ${capture("demarrage").absolutePath}")
        // Each label must match a whole line rather than a substring, so a short label cannot pass
        // just because it appears inside a longer text.
        Onglet.entries.forEach { assertTrue(it.libelle, texte.lines().contains(it.libelle)) }
        assertTrue(texte.contains("Choisir un tableur"))
        assertTrue(texte.contains("La photo est lue sur l'appareil"))
    }
}
