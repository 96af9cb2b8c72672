package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.ReglagesIa
import fr.selnonex.verifstores.core.Repartiteur
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.Technicien

/** Onglet Échange : qui je suis, mon rôle, mon lot, l'envoi et la réception des relevés, le service d'IA. */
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
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionIdentite(moi, onDefinirMoi)
        CarteTitree("Mon rôle") {
            Role.entries.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().selectable(role == r) { onChangerRole(r) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(role == r, null)
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(r.libelle)
                        Text(r.explication, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        CarteTitree("Mon lot") {
            // Un lot donné à « nom@a-definir » est celui de ce nom tant qu'aucun appareil n'est connu.
            val qui = moi?.let { m -> if (affectations.any { it.technicien.cle == m.cle }) m else m.copy(appareil = "a-definir") }
            val miennes = qui?.let { m -> affectations.filter { it.technicien.cle == m.cle } }.orEmpty()
            val lot = qui?.let { Repartiteur.lotDe(stores, affectations, it) }.orEmpty()
            if (lot.isEmpty()) {
                Text("Aucun lot ne vous est attribué.")
            } else {
                val (faits, total) = Repartiteur.avancement(lot, fusion)
                Text(miennes.joinToString(", ") { it.libelle }, style = MaterialTheme.typography.bodySmall)
                Text("$faits / $total stores relevés")
                LinearProgressIndicator({ faits.toFloat() / total }, Modifier.fillMaxWidth())
            }
        }
        CarteTitree("Échanger mes relevés") {
            var texte by remember { mutableStateOf("") }
            Button(onExporter, Modifier.fillMaxWidth()) { Text("Exporter mon paquet") }
            OutlinedButton(onRecevoirFichier, Modifier.fillMaxWidth()) { Text("Recevoir un fichier") }
            OutlinedButton(onPartager, Modifier.fillMaxWidth()) { Text("Partager mon paquet") }
            OutlinedTextField(texte, { texte = it }, Modifier.fillMaxWidth(), label = { Text("Paquet reçu en texte") }, minLines = 3)
            Button({ onRecevoirTexte(texte) }, Modifier.fillMaxWidth(), enabled = texte.isNotBlank()) { Text("Recevoir ce texte") }
        }
        SectionServiceIa(reglagesIa, onReglagesIa)
    }
}

/** Carte à titre, pour les onglets Échange et Statistiques. */
@Composable
internal fun CarteTitree(titre: String, contenu: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(titre, style = MaterialTheme.typography.titleMedium)
            contenu()
        }
    }
}
