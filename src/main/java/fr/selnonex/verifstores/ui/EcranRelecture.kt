/*
 * Shows the table read from a photo as an editable draft before import. Each cell can be tapped to
 * correct it, and rows flagged by TableauDepuisPhoto.lignesDouteuses are highlighted.
 * EcranRelecture holds the working copy and the selected cell. Case reports a tap by setting that
 * cell, and DialogueCorrection edits one value and returns it. The screen then builds a new table
 * so the flagged rows are recomputed. Importer hands the current table to onValider, and Annuler
 * calls onAnnuler.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.TableauDepuisPhoto

/**
 * L'utilisateur relit ce qui a été lu sur la photo avant de l'importer.
 *
 * La lecture automatique n'est jamais considérée comme sûre à 100 %. On l'affiche
 * donc comme un brouillon modifiable, avec les lignes incomplètes surlignées.
 */
@Composable
fun EcranRelecture(
    lignes: List<List<String>>,
    onAnnuler: () -> Unit,
    onValider: (List<List<String>>) -> Unit,
) {
    // The working copy is keyed on lignes, so a new input list resets it and drops any
    // corrections. The rows are copied into mutable lists, but corrections below replace the lists
    // rather than mutating them, so the state change is seen.
    var table by remember(lignes) { mutableStateOf(lignes.map { it.toMutableList() }) }
    // Holds the row and column indexes of the cell being corrected; null means no dialog is shown.
    var cellule by remember { mutableStateOf<Pair<Int, Int>?>(null) }   // case en cours de correction

    // Recomputed only when the table reference changes, which is why each correction builds a new
    // outer list. The result is compared with row indexes from itemsIndexed, and its size feeds
    // the header.
    val douteuses = remember(table) { TableauDepuisPhoto.lignesDouteuses(table.map { it.toList() }) }

    // safeDrawingPadding keeps content clear of the system bars. The header and the action bar
    // take their natural height, and the LazyColumn fills the rest through weight(1f).
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        // --- En-tête explicatif ---
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (douteuses.isEmpty()) MaterialTheme.colorScheme.primaryContainer
            else AmbreAVerifier.copy(alpha = 0.15f),
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the green check only when no row is flagged, otherwise the amber warning.
                // The null content description leaves the icon unlabelled for accessibility.
                Icon(
                    if (douteuses.isEmpty()) Icons.Default.CheckCircle else Icons.Default.Warning,
                    null,
                    tint = if (douteuses.isEmpty()) VertOk else AmbreAVerifier,
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    // Counts every row, flagged ones included. For example, 12 rows with 2 flagged
                    // show "12 lignes lues" here and "2 ligne(s) incomplète(s)" below.
                    Text("${table.size} lignes lues sur la photo", style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (douteuses.isEmpty())
                            "Relisez avant d'importer : la lecture n'est jamais sûre à 100 %."
                        else
                            "${douteuses.size} ligne(s) incomplète(s), surlignées ci-dessous.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // --- Le tableau ---
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp, top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // index is the same row index used by douteuses and cellule. Each row scrolls
            // horizontally with its own scroll state because cells have a fixed width. Five
            // columns need 5 × 96 + 4 × 4 + 8 = 504 dp.
            itemsIndexed(table) { index, ligne ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            if (index in douteuses) AmbreAVerifier.copy(alpha = 0.15f) else Color.Transparent,
                            RoundedCornerShape(8.dp),
                        )
                        .horizontalScroll(rememberScrollState())
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Rows may differ in length, and each row shows only its own cells. Tapping
                    // row 3, column 1 sets cellule to (3, 1), which opens the dialog on the next
                    // recomposition.
                    ligne.forEachIndexed { colonne, valeur ->
                        Case(valeur) { cellule = index to colonne }
                    }
                }
            }
        }

        // --- Actions ---
        Surface(tonalElevation = 3.dp) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights 1 and 2 give Importer two thirds of the width left after the 10 dp gap.
                OutlinedButton(onAnnuler, Modifier.weight(1f).height(52.dp), shape = RoundedCornerShape(14.dp)) {
                    Text("Annuler")
                }
                // Sends the table with all corrections applied. Flagged rows do not disable this
                // button.
                Button({ onValider(table) }, Modifier.weight(2f).height(52.dp), shape = RoundedCornerShape(14.dp)) {
                    Text("Importer")
                }
            }
        }
    }

    // Correction d'une cellule mal lue.
    cellule?.let { (ligne, colonne) ->
        DialogueCorrection(
            ligne = ligne,
            colonne = colonne,
            valeurInitiale = table[ligne][colonne],
            onAnnuler = { cellule = null },
            onCorriger = { nouvelle ->
                table = table.toMutableList().also { lignes ->
                    lignes[ligne] = lignes[ligne].toMutableList().also { it[colonne] = nouvelle }
                }
                cellule = null
            },
        )
    }
}

/**
 * Keeps the edited text in local state and returns it only through Corriger. Annuler, or
 * dismissing the dialog, leaves the table unchanged. The title uses 1-based positions, so cell (0,
 * 2) reads "Ligne 1, colonne 3".
 */
@Composable
private fun DialogueCorrection(
    ligne: Int,
    colonne: Int,
    valeurInitiale: String,
    onAnnuler: () -> Unit,
    onCorriger: (String) -> Unit,
) {
    // Keyed on row and column, so the draft restarts from the new cell's value if the target
    // changes while the dialog stays open.
    var valeur by remember(ligne, colonne) { mutableStateOf(valeurInitiale) }
    AlertDialog(
        onDismissRequest = onAnnuler,
        confirmButton = { TextButton({ onCorriger(valeur) }) { Text("Corriger") } },
        dismissButton = { TextButton(onAnnuler) { Text("Annuler") } },
        title = { Text("Ligne ${ligne + 1}, colonne ${colonne + 1}") },
        text = {
            OutlinedTextField(
                value = valeur,
                onValueChange = { valeur = it },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
        },
        shape = RoundedCornerShape(20.dp),
    )
}

/**
 * A blank value, whether empty or only whitespace, gets a faint red background. This makes missing
 * readings stand out even in rows that are not flagged.
 */
@Composable
private fun Case(valeur: String, onClic: () -> Unit) {
    Surface(
        modifier = Modifier
            .width(96.dp)
            .clickable(onClick = onClic),
        shape = RoundedCornerShape(7.dp),
        color = if (valeur.isBlank()) RougeBloquant.copy(alpha = 0.08f)
        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
    ) {
        // A blank value shows a dash. maxLines = 1 keeps every cell one line high, so longer text
        // is cut at 96 dp and can only be read in full in the dialog.
        Text(
            text = valeur.ifBlank { "—" },
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            color = if (valeur.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (valeur.isBlank()) FontWeight.Normal else FontWeight.Medium,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
