package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.Store

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun EcranTerrain(
    stores: List<Store>,
    fusion: Fusion,
    reglagesApp: ReglagesApp,
    onPanne: (Store) -> Unit,
    onDetail: (Store) -> Unit,
    onFonctionne: (Store) -> Unit,
    onAjouter: () -> Unit,
    onEditer: (Store) -> Unit,
    onSupprimer: (Store) -> Unit,
    moiNom: String?,
) {
    Text("Terrain")
}
