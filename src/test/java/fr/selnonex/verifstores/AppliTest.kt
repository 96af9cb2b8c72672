package fr.selnonex.verifstores

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.selnonex.verifstores.core.Stockage
import fr.selnonex.verifstores.core.Technicien
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Lance MainActivity sous Robolectric et la mène comme le ferait un utilisateur.
 * L'écran est large : sous Robolectric, un champ de texte dans un AlertDialog étroit se remesure sans fin.
 */
@Config(qualifiers = "w600dp-h1000dp-mdpi")
abstract class AppliTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val contexte: android.content.Context get() = ApplicationProvider.getApplicationContext()

    /** Le stockage de l'application, tel qu'elle le relira au lancement. */
    val stockage get() = Stockage(File(contexte.filesDir, "chantier"))

    fun lancer(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    /** Chaque essai part d'une application neuve, sans chantier, identité ni réglages. */
    @Before
    fun viderLesDonnees() {
        contexte.filesDir.deleteRecursively()
        contexte.getDatabasePath("x").parentFile?.deleteRecursively()
        // Robolectric garde les classes d'un essai à l'autre : la fabrique des VueModele
        // retiendrait l'Application du premier essai, et son dossier.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun fermer() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun activite(): MainActivity {
        var a: MainActivity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    val vm: VueModele get() = ViewModelProvider(activite())[VueModele::class.java]

    fun seNommer(nom: String) = stockage.ecrireIdentite(Technicien(nom, "tel-$nom"))

    /** Touche le texte (arbre non fusionné : le texte d'un bouton flottant n'est pas fusionné). */
    fun cliquer(texte: String) {
        compose.onNodeWithText(texte, useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }

    /** Fait défiler la liste jusqu'au texte (les listes paresseuses ne composent que le visible). */
    fun defilerJusqua(texte: String, sousChaine: Boolean = false) {
        compose.onAllNodes(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .onFirst().performScrollToNode(hasText(texte, substring = sousChaine))
    }

    /** Répond au sélecteur du système que l'application vient d'ouvrir, avec ce fichier. */
    fun repondreAuSelecteur(fichier: File): Intent {
        val ombre = shadowOf(activite())
        val demande = ombre.nextStartedActivityForResult
        ombre.receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fichier)))
        compose.waitForIdle()
        return demande.intent
    }

    fun fichier(nom: String, octets: ByteArray) = File(contexte.cacheDir, nom).apply { writeBytes(octets) }

    /** Tous les textes affichés, fenêtres comprises. */
    fun texteEcran(): String = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.joinToString("\n")

    /** Dessine l'écran dans target/<nom>.png. */
    fun capture(nom: String): File {
        val vue = activite().window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        return File("target/$nom.png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
