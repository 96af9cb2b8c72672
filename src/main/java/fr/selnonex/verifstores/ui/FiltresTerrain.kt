/*
 * Shows a filter panel inside a lazy list item: an edit-mode switch, an étage row, a bloc row and
 * a checkbox that hides entries already recorded. The caller passes in every MutableState holder,
 * so each control writes straight into that state and the caller sees the change on recomposition.
 * Add and delete requests are not carried out here; they are only stored in demandeAjout ("etage"
 * or "bloc") and demandeSuppression for the caller to handle.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As an extension on LazyItemScope, it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.FiltresTerrain(
    etages: List<String>,
    demandeAjout: MutableState<String?>,
    demandeSuppression: MutableState<String?>,
    filtreEtage: MutableState<String?>,
    filtreBloc: MutableState<String?>,
    blocs: List<String>,
    modeEdition: MutableState<Boolean>,
    masquerFaits: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Toggle mode édition
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) fills the rest of the row, which pushes the Switch to the right edge.
            Text(
                text = "Mode Édition",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
            Switch(
                checked = modeEdition.value,
                onCheckedChange = { modeEdition.value = it }
            )
        }

        // In the étage row below, tapping the selected étage again sets the filter to null, and
        // every tap also clears filtreBloc, so switching from étage A to B leaves no bloc
        // selected.
        Spacer(Modifier.height(8.dp))

        // Rangée d'étages
        RangeeFiltres(
            titre = "Étage",
            items = etages,
            valeurSelectionnee = filtreEtage.value,
            modeEdition = modeEdition.value,
            onAjout = { demandeAjout.value = "etage" },
            onDemandeSuppressionChange = { valeur -> demandeSuppression.value = valeur },
            onFiltreChange = { etage ->
                filtreEtage.value = if (filtreEtage.value == etage) null else etage
                filtreBloc.value = null // reset bloc quand on change d'étage
            }
        )

        // The bloc row uses the same tap-again-to-clear toggle but leaves filtreEtage unchanged,
        // and it writes into the same demandeSuppression holder as the étage row.
        Spacer(Modifier.height(6.dp))

        // Rangée de blocs
        RangeeFiltres(
            titre = "Bloc",
            items = blocs,
            valeurSelectionnee = filtreBloc.value,
            modeEdition = modeEdition.value,
            onAjout = { demandeAjout.value = "bloc" },
            onDemandeSuppressionChange = { valeur -> demandeSuppression.value = valeur },
            onFiltreChange = { bloc ->
                filtreBloc.value = if (filtreBloc.value == bloc) null else bloc
            }
        )

        Spacer(Modifier.height(6.dp))

        // Case à cocher "Masquer ce qui est déjà relevé"
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Checkbox(
                checked = masquerFaits.value,
                onCheckedChange = { masquerFaits.value = it }
            )
            // Tapping the label flips the same state as the box, so both give the same result.
            Text(
                text = "Masquer ce qui est déjà relevé",
                modifier = Modifier.clickable { masquerFaits.value = !masquerFaits.value },
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
