package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.Technicien

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun EcranEchange(
    moi: Technicien?,
    reglagesIa: ReglagesIa,
    stores: List<Store>,
    fusion: Fusion,
    affectations: List<Affectation>,
    onDefinirMoi: (String) -> Unit,
    onReglagesIa: (ReglagesIa) -> Unit,
    onExporter: () -> Unit,
    onRecevoirFichier: () -> Unit,
    onRecevoirTexte: (String) -> Unit,
    onPartager: () -> Unit,
    role: Role,
    onChangerRole: (Role) -> Unit,
) {
    Text("Échange")
}
