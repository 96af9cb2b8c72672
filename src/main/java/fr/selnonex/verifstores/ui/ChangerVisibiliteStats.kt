/*
 * Wraps one stats-visibility choice as a no-argument callback that sends the caller a copy of the
 * settings with only visibiliteStats changed.
 */
package fr.selnonex.verifstores.ui

import fr.selnonex.verifstores.core.ReglagesApp
import fr.selnonex.verifstores.core.VisibiliteStats

private class ChangerVisibiliteStats(

  private val onChangerReglagesApp: (ReglagesApp) -> Unit,

  private val reglagesApp: ReglagesApp,

  private val stats: VisibiliteStats

) : () -> Unit {

  override operator fun invoke() = onChangerReglagesApp(reglagesApp.copy(visibiliteStats = stats))

}
