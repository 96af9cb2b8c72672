/*
 * Renders an admin danger section that clears the site's data only after a two-step confirmation.
 * A remembered boolean picks between two views: a single red trigger button, or a warning with
 * cancel and confirm buttons. Confirming calls the injected callback and then clears the flag, so
 * the section goes back to its one-button view.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The constructor callback is the only path to the actual deletion; this class only puts a
 * confirmation step in front of it.
 */
internal class ZoneDangerItem(private val onEffacerChantier: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Plain remember keeps the flag across recompositions, but it starts over at false
        // whenever this item leaves composition and comes back.
        var confirmation by remember { mutableStateOf(false) }
        SectionRepliable("Zone de danger (Admin)", 1, MaterialTheme.colorScheme.error, Icons.Default.DeleteForever, true) {
            // When the flag is false, only the trigger is shown; its click sets the flag to true
            // instead of deleting anything.
            if (!confirmation) {
                Button({ confirmation = true }, modifier = Modifier.fillMaxWidth().padding(16.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Effacer le chantier") }
            } else {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Êtes-vous sûr ? Les relevés seront supprimés.", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        // Cancel only resets the flag, so nothing is deleted.
                        OutlinedButton({ confirmation = false }) { Text("Annuler") }
                        Button({
                            // The callback runs first, then the flag is cleared, so the prompt
                            // closes after the deletion has been requested.
                            onEffacerChantier()
                            confirmation = false
                        }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Tout effacer") }
                    }
                }
            }
        }
    }
}
