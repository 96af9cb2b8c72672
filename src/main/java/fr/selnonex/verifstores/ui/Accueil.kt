package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.ReglagesIa

/** Écran d'accueil, sans document : choisir un tableur, lire une photo, ou commencer sans fichier. */
@Composable
fun Accueil(
    reglagesIa: ReglagesIa,
    onChoisirExcel: () -> Unit,
    onChoisirPhoto: () -> Unit,
    onSansFichier: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.TableChart, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        Text("Vérification des stores", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "Ouvrez le tableau du chantier (Excel, LibreOffice ou CSV) : ses anomalies sont signalées " +
                "et il est remis en page, une feuille par étage.",
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))
        Button(onChoisirExcel, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
            Icon(Icons.Default.FolderOpen, null); Spacer(Modifier.width(8.dp)); Text("Choisir un tableur")
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onChoisirPhoto, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
            Icon(Icons.Default.PhotoCamera, null); Spacer(Modifier.width(8.dp)); Text("Lire une photo du tableau")
        }
        Spacer(Modifier.height(6.dp))
        // La photo part au service d'IA seulement si le réglage l'autorise et qu'une clé est là.
        Text(
            if (reglagesIa.utiliserIaPourLecturePhoto && reglagesIa.utilisable) {
                "La photo sera lue par le service d'IA (${reglagesIa.fournisseur.name.lowercase()})."
            } else {
                "La photo est lue sur l'appareil, sans rien envoyer."
            },
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))
        TextButton(onSansFichier) { Text("Commencer sans fichier") }
    }
}
