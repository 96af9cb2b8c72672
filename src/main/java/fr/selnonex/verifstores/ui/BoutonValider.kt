/*
 * Confirmation button for the edit view: a click sends the edited texts to the update callback,
 * then hides the view.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BoutonValider(
    private val onMajTechnicien: (String, String, String) -> Unit,
    private val nom: MutableState<String>,
    private val appareil: MutableState<String>,
    private val fonction: MutableState<String>,
    private val voirEdition: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(onMajTechnicien) {
                {
                    // The state values are read when clicked, not at composition, so the text
                    // typed last is sent.
                    onMajTechnicien(
                        nom.value,
                        appareil.value,
                        fonction.value,
                    )
                    // Hiding follows the callback, so the values are submitted before the view
                    // closes.
                    voirEdition.value = false
                }
            },
            content = {
                Text("Valider")
            },
        )
    }
}
