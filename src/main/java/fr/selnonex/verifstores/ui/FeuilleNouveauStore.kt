package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.TypeStore

/** Saisie d'un store à la main. Le refus du modèle s'affiche ici ; l'appelant ferme la feuille sinon. */
@Composable
fun FeuilleNouveauStore(
    onFermer: () -> Unit,
    onCreer: (numero: String, etage: String, bloc: String, local: String, type: TypeStore) -> String?,
) {
    var numero by remember { mutableStateOf("") }
    var etage by remember { mutableStateOf("") }
    var bloc by remember { mutableStateOf("") }
    var local by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(TypeStore.INCONNU) }
    var erreur by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Nouveau store", style = MaterialTheme.typography.titleLarge)
        Champ("Numéro", numero) { numero = it }
        Champ("Étage", etage) { etage = it }
        Champ("Bloc", bloc) { bloc = it }
        Champ("Local", local) { local = it }
        Puces(TypeStore.entries, type, { it.libelle.ifBlank { "Type inconnu" } }) { type = it }
        erreur?.let { Text(it, color = RougeBloquant) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onFermer) { Text("Annuler") }
            Button({ erreur = onCreer(numero, etage, bloc, local, type) }) { Text("Créer") }
        }
    }
}

/** Un champ de saisie d'une ligne, à son libellé. */
@Composable
internal fun Champ(libelle: String, valeur: String, onChange: (String) -> Unit) =
    OutlinedTextField(valeur, onChange, Modifier.fillMaxWidth(), label = { Text(libelle) }, singleLine = true)
