/*
 * Callback that flips the shared boolean state on each call.
 */
package fr.selnonex.verifstores.ui

import androidx.compose.runtime.MutableState

internal class SectionRepliableBascule(
    private val ouverte: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        ouverte.value = !ouverte.value
    }
}
