package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.Reglages
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.Technicien
import fr.selnonex.verifstores.core.TechnicienDb

/**
 * L'onglet Options : identité, préférences, chantier sans fichier ; répartition, équipe et mise en
 * page si le rôle peut répartir ; service d'IA et zone de danger pour l'administrateur.
 */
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
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { SectionIdentite(moi, onDefinirMoi) }
        item { with(ReglagesItemContent(reglagesApp, onReglagesApp, role)) { invoke() } }
        item {
            OutlinedButton(onSansFichier, Modifier.fillMaxWidth()) { Text("Commencer sans fichier") }
        }
        if (role.peutRepartir) item {
            Card(Modifier.fillMaxWidth()) {
                SectionResponsable(
                    techniciensDb, reglages, onRapportAvancement, onExporterExcel, affectations, stores,
                    fusion, onRepartir, onDeplacer, onImporterBDD, onExporterBDD, onMajTechnicien,
                    onSupprimerTechnicien, reglagesApp, onReglagesApp, onReglages,
                )
            }
        }
        if (role.peutAdministrer) {
            item { SectionServiceIa(reglagesIa, onReglagesIa) }
            item { ZoneDangerItem(onEffacerChantier)(this) }
        }
    }
}
