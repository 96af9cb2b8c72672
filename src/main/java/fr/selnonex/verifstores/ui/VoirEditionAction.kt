/*
 * Each call sets the caller's edit-view flag to true; it never resets it.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.runtime.MutableState

/** Ouvre l'édition. */
private class VoirEditionAction(
    private val voirEdition: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        voirEdition.value = true
    }
}
