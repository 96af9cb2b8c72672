/*
 * Renders settings controls that never change state themselves: each control builds a copy of
 * reglagesApp with one field replaced and passes it to onChangerReglagesApp, so the caller owns
 * the settings and must supply the new value on the next composition. Every click lambda is
 * remembered with the callback and the current settings as keys. A new settings object therefore
 * yields fresh lambdas that copy from it.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selnonex.verifstores.core.AccesGamer
import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.Role
import fr.selnonex.verifstores.core.ThemeApp

/**
 * Bloc « Préférences » de l'écran réglages, dans une [SectionRepliable] ouverte par
 * défaut : thème, masquer-OK, hors-ligne strict et, si le rôle peut répartir ou si
 * l'accès Gamer est ouvert à tous, le mode Gamer.
 */
internal class ReglagesItemContent(
  private val reglagesApp: ReglagesApp,
  private val onChangerReglagesApp: (ReglagesApp) -> Unit,
  private val role: Role
) {
/**
 * An extension on LazyItemScope, so it is called from inside a lazy list item, where the whole
 * section forms one item.
 */
@Composable
  operator fun LazyItemScope.invoke() {
    SectionRepliable(
      "Préférences",
      2,
      MaterialTheme.colorScheme.primary,
      Icons.Default.Tune,
      true
    ) {
      // thème : libellé puis une puce par choix, sur une même ligne.
      Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text("Thème")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          // One chip per ThemeApp entry in declaration order, labelled with the raw enum name. The
          // remember key includes t so each chip keeps its own lambda. Clicking the already
          // selected chip still sends an unchanged copy.
          ThemeApp.entries.forEach { t ->
            FilterChip(
              selected = reglagesApp.theme == t,
              onClick = remember(onChangerReglagesApp, reglagesApp, t) {
                { onChangerReglagesApp(reglagesApp.copy(theme = t)) }
              },
              label = { Text(t.name) },
              modifier = Modifier.padding(start = 4.dp)
            )
          }
        }
      }
      // Keying remember on reglagesApp matters: a lambda kept from older settings would copy them
      // and undo any other field changed since.
      Reglage(
        "Masquer les stores OK",
        "Dans la tournée, cache les stores déjà fonctionnels",
        reglagesApp.masquerOk,
        remember(onChangerReglagesApp, reglagesApp) {
          { v: Boolean -> onChangerReglagesApp(reglagesApp.copy(masquerOk = v)) }
        }
      )
      // Same copy-one-field pattern; this block only stores the flag, and any effect on uploads
      // lies with whoever reads it.
      Reglage(
        "Mode hors-ligne strict",
        "Désactive les envois Cloud (utilise ML Kit pour la photo)",
        reglagesApp.horsLigneStrict,
        remember(onChangerReglagesApp, reglagesApp) {
          { v: Boolean -> onChangerReglagesApp(reglagesApp.copy(horsLigneStrict = v)) }
        }
      )
      // With a role that cannot distribute and access not TOUS, the row is absent. modeGamerActif
      // keeps whatever value it had, since hiding the toggle does not reset it.
      if (role.peutRepartir || reglagesApp.accesGamer == AccesGamer.TOUS) {
          Reglage(
            "Mode Gamer / Statistiques",
            "Activer l'affichage du temps, la vitesse et le classement",
            reglagesApp.modeGamerActif,
            remember(onChangerReglagesApp, reglagesApp) {
              { v: Boolean -> onChangerReglagesApp(reglagesApp.copy(modeGamerActif = v)) }
            }
          )
      }
    }
  }
}
