package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.Onglet
import fr.selnonex.verifstores.core.Role

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun FeuilleRaccourcis(
    cible: Onglet,
    role: Role,
    documentCharge: Boolean,
    onFermer: () -> Unit,
    onAction: (Raccourci) -> Unit,
    onChangerRole: (Role) -> Unit,
) {
    Text("Raccourcis")
}
