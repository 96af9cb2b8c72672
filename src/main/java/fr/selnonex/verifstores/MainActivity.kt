package fr.selnonex.verifstores

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.selnonex.verifstores.core.ThemeApp
import fr.selnonex.verifstores.ui.ThemeVerifStores

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() returns the same instance across Activity recreation, so the loaded
            // state survives rotation.
            val vm: VueModele = viewModel()
            val themeApp = vm.reglagesApp.theme
            // SYSTEME follows the device setting and recomposes when it changes.
            val sombre = when (themeApp) {
                ThemeApp.CLAIR -> false
                ThemeApp.SOMBRE -> true
                ThemeApp.SYSTEME -> isSystemInDarkTheme()
            }
            ThemeVerifStores(sombre) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Le paquet reçu n'est importé qu'une seule fois : rememberSaveable
                    // conserve l'indicateur lors d'une recréation de l'Activity
                    // (rotation d'écran, par exemple).
                    var recu by rememberSaveable { mutableStateOf(false) }
                    LaunchedEffect(Unit) {
                        if (!recu) {
                            // The flag is set before reading the intent, so a re-run of the effect
                            // after recreation skips the import.
                            recu = true
                            paquetRecu(intent)?.let { vm.importerPaquet(it) }
                        }
                    }
                    EcranApplication(vm)
                }
            }
        }
    }

    // Conserve la dernière intention reçue par l'Activity déjà ouverte.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this newer intent rather than the launch one.
        setIntent(intent)
    }

    /** Uri du paquet joint à l'intention de lancement, s'il y en a une. */
    private fun paquetRecu(intent: Intent?): Uri? = when (intent?.action) {
        // SEND carries the file in the EXTRA_STREAM extra, VIEW in the intent data; any other
        // action yields null.
        Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM)
        Intent.ACTION_VIEW -> intent.data
        else -> null
    }
}
