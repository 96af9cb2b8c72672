package fr.selnonex.verifstores.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Contenus des trois boutons de la zone de danger ([ZoneDangerItem]). */
@Composable
internal fun contenu18() = Text("Effacer le chantier")

@Composable
internal fun contenu19() = Text("Annuler")

@Composable
internal fun contenu20() = Text("Tout effacer")
