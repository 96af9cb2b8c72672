package fr.selnonex.verifstores.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.FournisseurIa
import fr.selnonex.verifstores.core.ReglagesIa

/**
 * Réglages du service d'IA, écrits une fois pour les onglets Échange et Options. Le fournisseur et
 * les champs s'enregistrent par le bouton ; les interrupteurs, tout de suite.
 */
@Composable
internal fun SectionServiceIa(reglagesIa: ReglagesIa, onReglagesIa: (ReglagesIa) -> Unit) {
    var fournisseur by remember { mutableStateOf(reglagesIa.fournisseur) }
    var modele by remember { mutableStateOf(reglagesIa.modele) }
    var adresse by remember { mutableStateOf(reglagesIa.adresse) }
    var cle by remember { mutableStateOf(reglagesIa.cle) }
    // Les valeurs par défaut suivent le fournisseur choisi, même pas encore enregistré.
    val saisie = reglagesIa.copy(fournisseur = fournisseur, modele = modele.trim(), adresse = adresse.trim(), cle = cle.trim())
    val champ = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Service d'IA", champ, style = MaterialTheme.typography.titleMedium)
            Row(champ.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FournisseurIa.entries.forEach { f ->
                    FilterChip(fournisseur == f, { fournisseur = f }, label = { Text(f.name.lowercase()) })
                }
            }
            OutlinedTextField(modele, { modele = it }, champ, label = { Text("Modèle") },
                placeholder = { Text(saisie.modeleEffectif) }, singleLine = true)
            OutlinedTextField(adresse, { adresse = it }, champ, label = { Text("Adresse") },
                placeholder = { Text(saisie.adresseEffective) }, singleLine = true)
            OutlinedTextField(cle, { cle = it }, champ, label = { Text("Clé d'API") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            Button({ onReglagesIa(saisie) }, Modifier.padding(horizontal = 16.dp)) { Text("Enregistrer le service") }
            Reglage("Lire les photos du tableau par l'IA", "Sinon, la photo est lue sur l'appareil, sans rien envoyer.",
                reglagesIa.utiliserIaPourLecturePhoto) { onReglagesIa(reglagesIa.copy(utiliserIaPourLecturePhoto = it)) }
            Reglage("Interpréter la lecture", "L'IA déduit du contexte les mots raturés ou à peine lisibles.",
                reglagesIa.autoInterpretationOcr) { onReglagesIa(reglagesIa.copy(autoInterpretationOcr = it)) }
        }
    }
}
