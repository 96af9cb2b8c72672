package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.Store

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun EcranStats(stores: List<Store>, fusion: Fusion, reglagesApp: ReglagesApp, moiNom: String?) {
    Text("Statistiques")
}
