package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.Store

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun FeuilleEditionStore(
    store: Store,
    onFermer: () -> Unit,
    onValider: (etage: String, bloc: String, local: String) -> String?,
) {
    Text("Modifier le store")
}
