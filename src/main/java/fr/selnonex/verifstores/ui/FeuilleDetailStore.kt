package fr.selnonex.verifstores.ui

import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.selnonex.verifstores.VueModele
import fr.selnonex.verifstores.core.EtatStore
import fr.selnonex.verifstores.core.Releve
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.TypeStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * La fiche d'un store : ses données, son historique (le plus récent d'abord) et le relevé complet.
 * Le formulaire part du dernier relevé, s'il y en a un.
 */
@Composable
fun FeuilleDetailStore(
    store: Store,
    historique: List<Releve>,
    onFermer: () -> Unit,
    onValider: (etat: EtatStore, type: TypeStore, terrasse: Boolean?, commentaire: String, photos: List<String>) -> Unit,
) {
    val dernier = historique.lastOrNull()
    var etat by remember { mutableStateOf(dernier?.etat) }
    var type by remember { mutableStateOf(dernier?.type ?: store.type) }
    var terrasse by remember { mutableStateOf(dernier?.terrasse) }
    var commentaire by remember { mutableStateOf("") }
    var photos by remember { mutableStateOf(emptyList<String>()) }
    val contexte = LocalContext.current
    val dossierPhotos = viewModel<VueModele>().dossierPhotos
    // La photo choisie est copiée dans le dossier des photos, sous un nom neuf que le relevé garde.
    val choisirPhoto = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contexte.contentResolver.getType(uri)) ?: "jpg"
            val nom = "${store.numero}-${UUID.randomUUID().toString().take(8)}.$extension"
            contexte.contentResolver.openInputStream(uri)!!.use { e -> File(dossierPhotos, nom).outputStream().use { e.copyTo(it) } }
            photos = photos + nom
        }
    }
    val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Store ${store.numero}", style = MaterialTheme.typography.titleLarge)
        listOf("Étage" to store.etage, "Bloc" to store.bloc, "Local" to store.local, "Type" to store.type.libelle,
            "État dans le fichier" to store.etat.libelle).forEach { (nom, valeur) -> Text("$nom : ${valeur.ifBlank { "—" }}") }

        Text("Historique", style = MaterialTheme.typography.titleMedium)
        if (historique.isEmpty()) Text("Aucun relevé.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        historique.asReversed().forEach { r ->
            Column {
                Text("${r.technicien.nom} · ${date.format(Date(r.horodatage))}", style = MaterialTheme.typography.labelMedium)
                Text(r.etat.libelle, color = couleurEtat(r.etat))
                if (r.commentaire.isNotBlank()) Text(r.commentaire, style = MaterialTheme.typography.bodySmall)
                if (r.photos.isNotEmpty()) Text("${r.photos.size} photo(s)", style = MaterialTheme.typography.bodySmall)
            }
        }

        Text("Relevé", style = MaterialTheme.typography.titleMedium)
        Puces(EtatStore.entries - EtatStore.INCONNU, etat, { it.libelle }) { etat = it }
        Puces(TypeStore.entries, type, { it.libelle.ifBlank { "Type inconnu" } }) { type = it }
        Puces(listOf(true, false, null), terrasse, { when (it) { true -> "Terrasse"; false -> "Sans terrasse"; null -> "Terrasse ?" } }) {
            terrasse = it
        }
        OutlinedTextField(commentaire, { commentaire = it }, Modifier.fillMaxWidth(), label = { Text("Commentaire") })
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ choisirPhoto.launch(arrayOf("image/*")) }) { Text("Ajouter une photo") }
            Text("${photos.size} photo(s) jointe(s)")
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onFermer) { Text("Fermer") }
            Button({ etat?.let { onValider(it, type, terrasse, commentaire, photos) } }, enabled = etat != null) { Text("Valider") }
        }
    }
}

/** Une rangée de puces à choix unique. */
@Composable
internal fun <T> Puces(valeurs: List<T>, choisie: T?, libelle: (T) -> String, onChoix: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        valeurs.forEach { v -> FilterChip(v == choisie, { onChoix(v) }, { Text(libelle(v)) }) }
    }
}
