/*
 * Shows a group's bloc text as one small padded label, in onSecondaryContainer, the text colour
 * the Material scheme pairs with a secondaryContainer background.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.selnonex.verifstores.core.Groupe

@Composable
internal fun CarteFeuilleBloc(groupe: Groupe) {
    Text(
        text = groupe.bloc,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelMedium,
    )
}
