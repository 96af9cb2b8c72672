package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.Technicien

/** Mon nom (l'identifiant d'appareil est gardé), pour les onglets Échange et Options. */
@Composable
internal fun SectionIdentite(moi: Technicien?, onDefinirMoi: (String) -> Unit) {
    var nom by remember(moi) { mutableStateOf(moi?.nom.orEmpty()) }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Mon nom", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(nom, { nom = it }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
            Button({ onDefinirMoi(nom.trim()) }, enabled = nom.isNotBlank()) { Text("Enregistrer") }
            // Mes relevés sont signés du nom et de cet identifiant, qu'un changement de nom garde.
            Text(
                moi?.let { "Appareil : ${it.appareil}" } ?: "Sans nom, vos relevés ne peuvent pas être signés.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
