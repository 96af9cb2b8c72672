package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.Reglages
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.Technicien
import fr.selnonex.verifstores.core.TechnicienDb

/** Écran à compléter : il ne fait encore que nommer son onglet. */
@Composable
fun EcranReglages(
    moi: Technicien?,
    reglagesIa: ReglagesIa,
    reglages: Reglages?,
    reglagesApp: ReglagesApp,
    onDefinirMoi: (String) -> Unit,
    onReglagesIa: (ReglagesIa) -> Unit,
    onReglages: (Reglages) -> Unit,
    onReglagesApp: (ReglagesApp) -> Unit,
    onRapportAvancement: () -> Unit,
    affectations: List<Affectation>,
    stores: List<Store>,
    fusion: Fusion,
    onRepartir: (List<String>) -> Unit,
    onDeplacer: (Affectation) -> Unit,
    onExporterExcel: () -> Unit,
    onSansFichier: () -> Unit,
    role: Role,
    techniciensDb: List<TechnicienDb>,
    onMajTechnicien: (nom: String, appareil: String, fonction: String) -> Unit,
    onSupprimerTechnicien: (TechnicienDb) -> Unit,
    onExporterBDD: () -> Unit,
    onImporterBDD: () -> Unit,
    onEffacerChantier: () -> Unit,
) {
    Text("Options")
}
