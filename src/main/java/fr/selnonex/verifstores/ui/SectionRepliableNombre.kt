/*
 * Renders an integer as a bold, small label in a colour the caller chooses.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SectionRepliableNombre(
    nombre: Int,
    couleur: Color,
) {
    // The label gets 9dp of horizontal and 3dp of vertical padding. toString is used unchanged, so
    // a negative value keeps its minus sign, e.g. -2 shows as "-2", and there is no thousands
    // grouping.
    Text(
        text = nombre.toString(),
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        color = couleur,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}
