/*
 * Builds the manager part of a screen inside the caller's column: report and Excel buttons, the
 * distribution card, an editable list of technicians, and settings for gamer mode and the export.
 * It keeps only dialog flags and draft text as its own state. Every change goes out through a
 * callback, and the screen changes only when the caller passes new lists or settings back in. The
 * add dialog and each row's edit dialog hold their drafts in remembered state that is dropped when
 * the dialog closes. Each settings control sends a copy of the current settings object with one
 * field changed.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.selnonex.verifstores.core.AccesGamer
import fr.selnonex.verifstores.core.Affectation
import fr.selnonex.verifstores.core.Fusion
import fr.selnonex.verifstores.core.PositionStats
import fr.selnonex.verifstores.core.Reglages
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.Store
import fr.selnonex.verifstores.core.TechnicienDb
import fr.selnonex.verifstores.core.VisibiliteStats

/**
 * The opt-ins cover the experimental foundation and Material 3 APIs used below, such as
 * combinedClickable on the technician rows.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.SectionResponsable(
    techniciensDb: List<TechnicienDb>,
    reglages: Reglages?,
    onRapportAvancement: () -> Unit,
    onExporterExcel: () -> Unit,
    affectations: List<Affectation>,
    stores: List<Store>,
    fusion: Fusion,
    onRepartir: (List<String>) -> Unit,
    onDeplacer: (Affectation) -> Unit,
    onImporterBDD: () -> Unit,
    onExporterBDD: () -> Unit,
    onMajTechnicien: (String, String, String) -> Unit,
    onSupprimerTechnicien: (TechnicienDb) -> Unit,
    reglagesApp: ReglagesApp,
    onChangerReglagesApp: (ReglagesApp) -> Unit,
    onChangerReglages: (Reglages) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        TextButton(onClick = onRapportAvancement) { Text("Rapport d'avancement") }
        TextButton(onClick = onExporterExcel) { Text("Exporter Excel") }
    }
    Spacer(modifier = Modifier.height(8.dp))
    Box(modifier = Modifier.padding(horizontal = 16.dp)) {
        // The Box only adds horizontal padding; the lists and the two callbacks reach
        // CarteRepartition unchanged.
        CarteRepartition(affectations, stores, fusion, techniciensDb, onRepartir, onDeplacer)
    }
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = "Base de données des techniciens",
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 0.dp, bottom = 4.dp)
    )
    Text(
        text = "Cliquer pour éditer, appui long pour supprimer",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 0.dp, bottom = 8.dp)
    )
    // The flag is remembered at this level so it survives recomposition. The Ajouter button sets
    // it to true, and confirm, cancel or dismiss set it back to false.
    var voirAjout by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // With weight(1f) on each of the three buttons, they share the row equally after the two 8
        // dp gaps are taken out.
        Button(onClick = { voirAjout = true }, modifier = Modifier.weight(1f)) { Text("Ajouter") }
        OutlinedButton(onClick = onImporterBDD, modifier = Modifier.weight(1f)) { Text("Importer") }
        OutlinedButton(onClick = onExporterBDD, modifier = Modifier.weight(1f)) { Text("Exporter") }
    }

    if (voirAjout) {
        // The drafts are remembered inside the if block, so they leave composition when the dialog
        // closes. Each new opening starts again from an empty name, an empty device and
        // "technicien".
        var nom by remember {mutableStateOf("")}
        var appareil by remember{mutableStateOf("")}
        var fonction by remember{mutableStateOf("technicien")}
        // Confirm passes the drafts in the order name, device, function. The edit dialog below
        // uses the same order, and the dialog closes only after the callback returns.
        AlertDialog(
            onDismissRequest = { voirAjout = false },
            confirmButton = {
                TextButton(onClick = {
                    onMajTechnicien(nom, appareil, fonction)
                    voirAjout = false
                }) { Text("Ajouter") }
            },
            dismissButton = { TextButton(onClick = { voirAjout = false }) { Text("Annuler") } },
            title = { Text("Nouveau technicien") },
            text = {
                Column {
                    OutlinedTextField(value = nom, onValueChange = { nom = it }, label = { Text("Nom") })
                    OutlinedTextField(value = appareil, onValueChange = { appareil = it }, label = { Text("Appareil") })
                    OutlinedTextField(value = fonction, onValueChange = { fonction = it }, label = { Text("Fonction") })
                }
            }
        )
    }
    // With an empty list, only this message shows. The add dialog above still works, so the first
    // technician can be added from here.
    if (techniciensDb.isEmpty()) {
        Text(
            text = "Aucun technicien enregistré",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp)
        )
    } else {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each loop pass remembers its own voirEdition, so each row has a separate edit flag,
            // tracked by the row's position in the list.
            techniciensDb.forEach { tech ->
                var voirEdition by remember { mutableStateOf(false) }


                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        ,
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    tonalElevation = 2.dp
                ){
                    // The click handlers sit on the Row and come before padding, so the whole
                    // padded area responds. A long press calls onSupprimerTechnicien at once; this
                    // code shows no confirmation.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            // Clic : édition, appui long : suppression
                            .combinedClickable(
                                onClick = { voirEdition = true },
                                onLongClick = { onSupprimerTechnicien(tech) }
                            )
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column {
                            Text(
                                text = tech.nom,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // The device value is shown under the label "Habilitation".
                            Text(
                                text = "Habilitation : ${tech.appareil}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Row (verticalAlignment = Alignment.CenterVertically){
                            // Tapping the chip opens the same edit dialog as tapping the row, and
                            // its label shows the function text exactly as stored.
                            AssistChip(
                                onClick = { voirEdition = true },
                                label = { Text(tech.fonction) },
                                colors = AssistChipDefaults.assistChipColors(
                                    labelColor = MaterialTheme.colorScheme.onTertiaryContainer,
                                    containerColor = MaterialTheme.colorScheme.tertiaryContainer
                                )
                            )
                            Spacer(modifier = Modifier.width(8.dp))

                            // The icon has no handler of its own, so a tap on it reaches the row's
                            // click and opens editing.
                            Icon(
                                Icons.Default.Person,
                                contentDescription = "Modifier",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }


                if (voirEdition) {
                    // The drafts are seeded from the technician when the dialog opens. Because
                    // remember has no key, they do not follow later changes to tech while the
                    // dialog stays open.
                    var nom by remember {mutableStateOf(tech.nom)}
                    var appareil by remember{mutableStateOf(tech.appareil)}
                    var fonction by remember{mutableStateOf(tech.fonction)}
                    // Example: a technician with name "A", device "X" and function "technicien" is
                    // edited to function "chef". Only onMajTechnicien("A", "X", "chef") is called.
                    // If the device becomes "Y" instead, onSupprimerTechnicien runs on the old
                    // entry first, then onMajTechnicien("A", "Y", "technicien").
                    AlertDialog(
                        onDismissRequest = { voirEdition = false },
                        confirmButton = {
                            TextButton(onClick = {
                                // A new name or device is a new row: the old one goes first.
                                if (nom != tech.nom || appareil != tech.appareil) onSupprimerTechnicien(tech)
                                onMajTechnicien(nom, appareil, fonction)
                                voirEdition = false
                            }) { Text("Valider") }
                        },
                        dismissButton = { TextButton(onClick = { voirEdition = false }) { Text("Annuler") } },
                        title = { Text("Modifier le technicien") },
                        text = {
                            Column {
                                OutlinedTextField(value = nom, onValueChange = { nom = it }, label = { Text("Nom") })
                                OutlinedTextField(value = appareil, onValueChange = { appareil = it }, label = { Text("Appareil") })
                                OutlinedTextField(value = fonction, onValueChange = { fonction = it }, label = { Text("Fonction") })
                            }
                        }
                    )
                }

            }
        }
    }

    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = "Paramètres du Mode Gamer",
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 0.dp, bottom = 4.dp)
    )
    // SpaceBetween puts the label at the left edge and the group of chips at the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "Activable par :")
        Row {
            // There is one chip per AccesGamer entry, in declaration order, each labelled with its
            // constant name. The selected chip is the one equal to the current value. Tapping any
            // chip, even the selected one, sends a copy of reglagesApp with only accesGamer
            // replaced.
            AccesGamer.entries.forEach { t ->
                FilterChip(
                    selected = reglagesApp.accesGamer == t,
                    onClick = {
                        onChangerReglagesApp(
                            reglagesApp.copy(accesGamer = t)
                        )
                    },
                    label = { Text(t.name) },
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "Visibilité Stats :")
        Row {
            // This works like the access chips above, but the only field replaced is
            // visibiliteStats.
            VisibiliteStats.entries.forEach { t ->
                FilterChip(
                    selected = reglagesApp.visibiliteStats == t,
                    onClick = {
                        onChangerReglagesApp(
                            reglagesApp.copy(visibiliteStats = t)
                        )
                    },
                    label = { Text(t.name) },
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "Position Stats :")
        Row {
            // This works like the chips above, but the only field replaced is positionStats.
            PositionStats.entries.forEach { t ->
                FilterChip(
                    selected = reglagesApp.positionStats == t,
                    onClick = {
                        onChangerReglagesApp(
                            reglagesApp.copy(positionStats = t)
                        )
                    },
                    label = { Text(t.name) },
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }
    }
    // When reglages is null, all four export toggles are hidden, while the gamer settings above
    // still show because they read reglagesApp.
    if (reglages != null) {
        // Each Reglage sends onChangerReglages a copy of reglages with one boolean set to the new
        // value. The checkbox state comes from the reglages passed in, so it changes only when the
        // caller sends the updated object back.
        Reglage(
            titre = "Une feuille par étage (Export Excel)",
            description = "Sépare R+3, R+4… au lieu de tout mettre ensemble",
            coche = reglages.uneFeuilleParEtage,
            onChange = { onChangerReglages(reglages.copy(uneFeuilleParEtage = it)) },
        )
        Reglage(
            titre = "Séparer pairs et impairs",
            description = "Deux façades différentes : évite de faire deux fois le tour",
            coche = reglages.separerPairsImpairs,
            onChange = { onChangerReglages(reglages.copy(separerPairsImpairs = it)) },
        )
        // Only this one flag changes in the copy; the other three toggles keep their current
        // values.
        Reglage(
            titre = "Retirer les doublons identiques",
            description = "Uniquement ceux dont toutes les colonnes sont les mêmes",
            coche = reglages.retirerDoublonsIdentiques,
            onChange = {
                onChangerReglages(
                    reglages.copy(
                        retirerDoublonsIdentiques = it
                    )
                )
            },
        )
        Reglage(
            titre = "Répéter le code du local",
            description = "Décoché, il n'apparaît qu'une fois par groupe : plus lisible",
            coche = reglages.repeterLocal,
            onChange = { onChangerReglages(reglages.copy(repeterLocal = it)) },
        )
    }
}
