package fr.selnonex.verifstores.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.PositionStats
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.Repartiteur
import fr.selnonex.verifstores.core.Store

/**
 * L'onglet Terrain : les filtres, puis la liste des stores avec leur état relevé et les relevés
 * en un clic. En mode édition, chaque store se modifie ou se supprime, et les étages et blocs aussi.
 */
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
    val demandeAjout = remember { mutableStateOf<String?>(null) }
    val demandeSuppression = remember { mutableStateOf<String?>(null) }
    val filtreEtage = remember { mutableStateOf<String?>(null) }
    val filtreBloc = remember { mutableStateOf<String?>(null) }
    val modeEdition = remember { mutableStateOf(false) }
    val masquerFaits = remember { mutableStateOf(false) }
    val courant = fusion.courant
    val visibles = stores.filter { s ->
        val releve = courant[s.numero.uppercase()]
        (filtreEtage.value == null || s.etage == filtreEtage.value) &&
            (filtreBloc.value == null || s.bloc == filtreBloc.value) &&
            !(masquerFaits.value && releve != null) &&
            !(reglagesApp.masquerOk && releve?.etat == EtatStore.FONCTIONNEL)
    }

    // Ajouter un étage ou un bloc, c'est créer un store qui y loge.
    LaunchedEffect(demandeAjout.value) {
        if (demandeAjout.value != null) { demandeAjout.value = null; onAjouter() }
    }

    Column(Modifier.fillMaxSize()) {
        if (reglagesApp.positionStats == PositionStats.TERRAIN) {
            val (faits, total) = Repartiteur.avancement(stores, fusion)
            Column(Modifier.padding(16.dp, 8.dp)) {
                Text("$faits / $total relevés", style = MaterialTheme.typography.labelLarge)
                LinearProgressIndicator({ if (total == 0) 0f else faits / total.toFloat() }, Modifier.fillMaxWidth())
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp, 8.dp)) {
            item {
                moiNom?.let { Text("Relevés au nom de $it", style = MaterialTheme.typography.bodySmall) }
                FiltresTerrain(
                    stores.map { it.etage }.filter { it.isNotBlank() }.distinct(),
                    demandeAjout, demandeSuppression, filtreEtage, filtreBloc,
                    stores.map { it.bloc }.filter { it.isNotBlank() }.distinct(),
                    modeEdition, masquerFaits,
                )
            }
            items(visibles) { s ->
                val etat = courant[s.numero.uppercase()]?.etat
                Row(Modifier.fillMaxWidth().clickable { onDetail(s) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(s.numero, style = MaterialTheme.typography.titleMedium)
                        val infos = listOf(s.local, s.type.libelle).filter { it.isNotBlank() }.joinToString(" · ")
                        if (infos.isNotEmpty()) Text(infos, style = MaterialTheme.typography.bodySmall)
                        Text(etat?.libelle ?: "Non relevé", color = couleurEtat(etat), style = MaterialTheme.typography.labelMedium)
                    }
                    if (modeEdition.value) {
                        IconButton({ onEditer(s) }) { Icon(Icons.Default.Edit, "Modifier ${s.numero}") }
                        IconButton({ onSupprimer(s) }) { Icon(Icons.Default.Delete, "Supprimer ${s.numero}") }
                    } else {
                        IconButton({ onFonctionne(s) }) { Icon(Icons.Default.CheckCircle, "${s.numero} fonctionne", tint = VertOk) }
                        IconButton({ onPanne(s) }) { Icon(Icons.Default.Build, "${s.numero} en panne", tint = RougeBloquant) }
                    }
                }
                HorizontalDivider()
            }
        }
    }

    // Supprimer un étage ou un bloc, c'est supprimer ses stores : on demande d'abord.
    demandeSuppression.value?.let { valeur ->
        val cibles = stores.filter { it.etage == valeur || it.bloc == valeur }
        AlertDialog(
            onDismissRequest = { demandeSuppression.value = null },
            confirmButton = {
                TextButton({
                    demandeSuppression.value = null
                    if (filtreEtage.value == valeur) filtreEtage.value = null
                    if (filtreBloc.value == valeur) filtreBloc.value = null
                    cibles.forEach(onSupprimer)
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton({ demandeSuppression.value = null }) { Text("Annuler") } },
            text = { Text("Supprimer « $valeur » et ses ${cibles.size} stores ?") },
        )
    }
}

/** Couleur d'un état relevé ; rien de relevé reste discret. */
@Composable
internal fun couleurEtat(etat: EtatStore?): Color = when (etat) {
    EtatStore.FONCTIONNEL -> VertOk
    EtatStore.NON_FONCTIONNEL -> RougeBloquant
    EtatStore.NON_CONTROLE -> AmbreAVerifier
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}
