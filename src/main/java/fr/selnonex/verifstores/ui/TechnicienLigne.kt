/*
 * Draws one technician as a row with the name in bold above a smaller line made of device and
 * function. A click sets the shared edit flag, which the cancel and confirm actions set back to
 * false. A long click passes this technician to the delete callback. The row only shows the
 * technician's fields; edits and deletion go through the flag and the callbacks it was given.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.selnonex.verifstores.core.TechnicienDb

/**
 * Bundles one row's data with the callbacks and the edit flag it shares with the other edit-view
 * classes.
 */
internal class TechnicienLigne(
    private val onSupprimerTechnicien: (TechnicienDb) -> Unit,
    private val tech: TechnicienDb,
    private val voirEdition: MutableState<Boolean>,
) {
    // Click opens the edit dialog, long click deletes the technician
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke() {
        // Both lambdas are keyed on what they use, so a row recomposed with another technician or
        // edit state acts on that one, not on the one first shown.
        Box(
            modifier = Modifier.combinedClickable(
                onClick = remember(voirEdition) {
                    { voirEdition.value = true }
                },
                onLongClick = remember(onSupprimerTechnicien, tech) {
                    { onSupprimerTechnicien(tech) }
                },
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // A 12 dp padding on every side keeps both text lines away from the edges of the
            // clickable area.
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = tech.nom,
                    fontWeight = FontWeight.Bold,
                )
                // Device and function are joined with a spaced hyphen, so device "Scanner" and
                // function "Pose" show as "Scanner - Pose".
                Text(
                    text = tech.appareil + " - " + tech.fonction,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
