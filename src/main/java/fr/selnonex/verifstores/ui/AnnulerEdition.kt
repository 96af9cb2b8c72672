/*
 * Callable that hides the edit view by clearing its shared visibility flag.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.runtime.MutableState

internal class AnnulerEdition(
    private val voirEdition: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        voirEdition.value = false
    }
}
