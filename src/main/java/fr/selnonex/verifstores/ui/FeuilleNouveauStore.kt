package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.TypeStore

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun FeuilleNouveauStore(
    onFermer: () -> Unit,
    onCreer: (numero: String, etage: String, bloc: String, local: String, type: TypeStore) -> String?,
) {
    Text("Nouveau store")
}
