package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.TechnicienDb

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
internal fun CarteRepartition(
    affectations: List<Affectation>,
    stores: List<Store>,
    fusion: Fusion,
    techniciensDb: List<TechnicienDb>,
    onRepartir: (List<String>) -> Unit,
    onDeplacer: (Affectation) -> Unit,
) {
    Text("Répartition")
}
