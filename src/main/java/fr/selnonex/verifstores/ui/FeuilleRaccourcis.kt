package fr.selnonex.verifstores.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.Onglet
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.ui.Raccourci.CHOISIR_FICHIER
import fr.selnonex.verifstores.ui.Raccourci.ENVOYER
import fr.selnonex.verifstores.ui.Raccourci.EXPORTER
import fr.selnonex.verifstores.ui.Raccourci.HISTORIQUE
import fr.selnonex.verifstores.ui.Raccourci.OUBLIER
import fr.selnonex.verifstores.ui.Raccourci.RECEVOIR
import fr.selnonex.verifstores.ui.Raccourci.SANS_FICHIER
import fr.selnonex.verifstores.ui.Raccourci.TERRAIN

/** Les raccourcis de l'onglet maintenu (selon qu'un document est chargé), puis le choix du rôle. */
@Composable
fun FeuilleRaccourcis(
    cible: Onglet,
    role: Role,
    documentCharge: Boolean,
    onFermer: () -> Unit,
    onAction: (Raccourci) -> Unit,
    onChangerRole: (Role) -> Unit,
) {
    val charge = { r: Raccourci -> r.takeIf { documentCharge } }
    val entrees = when (cible) {
        Onglet.DOCUMENT -> listOfNotNull(CHOISIR_FICHIER, SANS_FICHIER, charge(EXPORTER), charge(OUBLIER), charge(TERRAIN))
        Onglet.TERRAIN -> listOfNotNull(SANS_FICHIER.takeIf { !documentCharge }, HISTORIQUE)
        Onglet.STATS -> listOfNotNull(charge(TERRAIN), HISTORIQUE)
        Onglet.HISTORIQUE -> listOfNotNull(charge(TERRAIN))
        Onglet.ECHANGE -> listOf(ENVOYER, RECEVOIR)
        Onglet.REGLAGES -> listOfNotNull(charge(EXPORTER))
    }
    Column(Modifier.padding(bottom = 24.dp)) {
        Text("Raccourcis · ${cible.libelle}", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium)
        entrees.forEach { r ->
            ListItem({ Text(r.libelle) }, Modifier.clickable { onAction(r) }, supportingContent = { Text(r.detail) })
        }
        HorizontalDivider()
        Text("Rôle", Modifier.padding(16.dp, 12.dp, 16.dp, 0.dp), style = MaterialTheme.typography.titleSmall)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Role.entries.forEach { r ->
                FilterChip(role == r, { onChangerRole(r) }, { Text(r.libelle) })
            }
        }
        Text(role.explication, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
        TextButton(onFermer, Modifier.padding(horizontal = 8.dp)) { Text("Fermer") }
    }
}
