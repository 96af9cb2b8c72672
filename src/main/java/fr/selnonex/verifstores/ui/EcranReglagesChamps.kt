/*
 * Shows a column of three outlined text fields that edit the caller's name, device and role values
 * in place. Each field displays its MutableState and writes every keystroke straight back into it,
 * so the caller owns the state and sees edits at once. No input is checked here, including the
 * optional third field.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun EcranReglagesChamps(
    nom: MutableState<String>,
    appareil: MutableState<String>,
    fonction: MutableState<String>,
) {
    Column {
        // Wrapping the change handler in remember keeps one lambda across recompositions instead
        // of building a new one each time.
        OutlinedTextField(
            value = nom.value,
            onValueChange = remember<(String) -> Unit> { { nom.value = it } },
            label = { Text("Votre nom et prénom") },
        )
        // Each field is separated from the next by a 4 dp gap.
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = appareil.value,
            onValueChange = remember<(String) -> Unit> { { appareil.value = it } },
            label = { Text("Les 4 derniers chiffres de votre téléphone (Réglages → À propos)") },
        )
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = fonction.value,
            onValueChange = remember<(String) -> Unit> { { fonction.value = it } },
            label = { Text("Votre fonction (optionnel — ex. Responsable achats, Technicien)") },
        )
    }
}
