/*
 * Lists the six main navigation tabs, each with the short label and the icon shown in the bottom
 * bar. EcranApplication builds the bar from entries, so the declaration order is the order on
 * screen. The selected tab is saved as one of these values.
 */
package fr.selnonex.verifstores

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.ui.graphics.vector.ImageVector

/** Onglets de navigation principaux. */
enum class Onglet(val libelle: String, val icone: ImageVector) {
    DOCUMENT("Doc", Icons.Default.Description),
    TERRAIN("Terrain", Icons.Default.Checklist),
    STATS("Stats", Icons.Default.BarChart),
    HISTORIQUE("Histo", Icons.Default.History),
    ECHANGE("Sync", Icons.Default.SyncAlt),
    REGLAGES("Options", Icons.Default.Settings),
}
