/*
 * A singleton no-argument callback whose invoke does nothing.
 */
package fr.selnonex.verifstores.ui

internal object AccueilLambda1 : () -> Unit {
    override fun invoke() {}
}
