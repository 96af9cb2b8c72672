package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.Technicien

/** Mon nom (l'identifiant d'appareil est gardé), pour les onglets Échange et Options. À compléter. */
@Composable
internal fun SectionIdentite(moi: Technicien?, onDefinirMoi: (String) -> Unit) {
    Text("Identité")
}
