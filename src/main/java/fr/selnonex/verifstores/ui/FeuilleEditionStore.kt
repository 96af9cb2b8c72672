package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.Store

/** Correction de l'étage, du bloc et du local d'un store ; son numéro l'identifie et ne change pas. */
@Composable
fun FeuilleEditionStore(
    store: Store,
    onFermer: () -> Unit,
    onValider: (etage: String, bloc: String, local: String) -> String?,
) {
    var etage by remember { mutableStateOf(store.etage) }
    var bloc by remember { mutableStateOf(store.bloc) }
    var local by remember { mutableStateOf(store.local) }
    var erreur by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Modifier le store ${store.numero}", style = MaterialTheme.typography.titleLarge)
        Champ("Étage", etage) { etage = it }
        Champ("Bloc", bloc) { bloc = it }
        Champ("Local", local) { local = it }
        erreur?.let { Text(it, color = RougeBloquant) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onFermer) { Text("Annuler") }
            Button({ erreur = onValider(etage, bloc, local) }) { Text("Enregistrer") }
        }
    }
}
