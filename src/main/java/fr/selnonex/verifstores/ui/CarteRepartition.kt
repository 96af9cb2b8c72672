package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.Repartiteur
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.TechnicienDb

/**
 * Répartition du chantier : les noms (tapés, séparés par des virgules, ou pris dans la base), puis
 * chaque affectation avec son titulaire, l'avancement de son lot et le passage au suivant.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CarteRepartition(
    affectations: List<Affectation>,
    stores: List<Store>,
    fusion: Fusion,
    techniciensDb: List<TechnicienDb>,
    onRepartir: (List<String>) -> Unit,
    onDeplacer: (Affectation) -> Unit,
) {
    var saisie by rememberSaveable { mutableStateOf("") }
    val noms = saisie.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Répartition du chantier", fontWeight = FontWeight.Bold)
        OutlinedTextField(saisie, { saisie = it }, Modifier.fillMaxWidth(),
            label = { Text("Techniciens, séparés par des virgules") })
        // Un nom de la base s'ajoute à la liste ; une fois dedans, sa puce disparaît.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            techniciensDb.map { it.nom }.distinct().filter { it !in noms }.forEach { nom ->
                AssistChip({ saisie = (noms + nom).joinToString(", ") }, { Text(nom) })
            }
        }
        Button({ onRepartir(noms) }, enabled = noms.isNotEmpty()) { Text("Répartir") }
        affectations.forEach { a ->
            val (faits, total) = Repartiteur.avancement(stores.filter { a.concerne(it) }, fusion)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(a.libelle)
                    Text("${a.technicien.nom} · $faits/$total", style = MaterialTheme.typography.bodySmall)
                }
                TextButton({ onDeplacer(a) }) { Text("Au suivant") }
            }
        }
    }
}
