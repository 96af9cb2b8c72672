package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.Repartiteur
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.VisibiliteStats
import java.util.Locale

/** Onglet Statistiques : avancement du chantier, stores par état et, en mode Gamer, le classement. */
@Composable
fun EcranStats(stores: List<Store>, fusion: Fusion, reglagesApp: ReglagesApp, moiNom: String?) {
    val (faits, total) = Repartiteur.avancement(stores, fusion)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CarteTitree("Avancement du chantier") {
            Text("$faits / $total stores relevés")
            LinearProgressIndicator({ if (total == 0) 0f else faits.toFloat() / total }, Modifier.fillMaxWidth())
        }
        CarteTitree("Par état") {
            // L'état courant de chaque store relevé ; INCONNU n'a pas de libellé à montrer.
            val parEtat = fusion.courant.values.groupingBy { it.etat }.eachCount()
            EtatStore.entries.filter { it.libelle.isNotEmpty() }.forEach { e ->
                Compte(e.libelle, parEtat[e] ?: 0, couleurEtat(e))
            }
            Compte("Non relevés", total - faits, MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (reglagesApp.modeGamerActif) CarteTitree("Classement") {
            // En privé, seul mon nom paraît ; les autres ne sont que leur rang.
            fusion.releves.groupBy { it.technicien.cle }.values.sortedByDescending { it.size }.forEachIndexed { i, siens ->
                val t = siens.first().technicien
                val nom = if (reglagesApp.visibiliteStats == VisibiliteStats.PUBLIC || t.nom == moiNom) t.nom else "Technicien ${i + 1}"
                val duree = siens.maxOf { it.horodatage } - siens.minOf { it.horodatage }
                val minutes = duree / 60_000
                val vitesse = if (duree > 0) String.format(Locale.FRANCE, "%.1f relevés/h", siens.size * 3_600_000.0 / duree) else "—"
                val n = "${siens.size} relevé" + if (siens.size > 1) "s" else ""
                Text("${i + 1}. $nom : $n en ${minutes / 60} h ${"%02d".format(minutes % 60)}, $vitesse")
            }
        }
    }
}

/** Une ligne « libellé … nombre ». */
@Composable
private fun Compte(libelle: String, nombre: Int, couleur: Color) {
    Row(Modifier.fillMaxWidth()) {
        Text(libelle, Modifier.weight(1f))
        Text("$nombre", color = couleur, fontWeight = FontWeight.Bold)
    }
}
