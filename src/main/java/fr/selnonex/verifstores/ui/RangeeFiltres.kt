package fr.selnonex.verifstores.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Une rangée de filtres (étages ou blocs) : une puce par valeur, la valeur choisie cochée.
 * En mode édition, chaque puce porte une croix (demande de suppression) et une puce « + » ajoute.
 */
@Composable
internal fun RangeeFiltres(
    titre: String,
    items: List<String>,
    valeurSelectionnee: String?,
    modeEdition: Boolean,
    onAjout: () -> Unit,
    onDemandeSuppressionChange: (String) -> Unit,
    onFiltreChange: (String) -> Unit,
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(titre, Modifier.width(48.dp), style = MaterialTheme.typography.labelLarge)
        items.forEach { valeur ->
            FilterChip(
                selected = valeur == valeurSelectionnee,
                onClick = { onFiltreChange(valeur) },
                label = { Text(valeur) },
                trailingIcon = if (modeEdition) {
                    {
                        IconButton({ onDemandeSuppressionChange(valeur) }, Modifier.width(24.dp)) {
                            Icon(Icons.Default.Close, "Supprimer $titre $valeur")
                        }
                    }
                } else null,
            )
        }
        if (modeEdition) AssistChip(onClick = onAjout, label = { Text("Ajouter") }, leadingIcon = { Icon(Icons.Default.Add, null) })
    }
}
