package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.selnonex.verifstores.core.ReglagesIa

/** Réglages du service d'IA, écrits une fois pour les onglets Échange et Options. À compléter. */
@Composable
internal fun SectionServiceIa(reglagesIa: ReglagesIa, onReglagesIa: (ReglagesIa) -> Unit) {
    Text("Service d'IA")
}
