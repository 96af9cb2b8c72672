package fr.selnonex.verifstores.ui

/**
 * Separate from NoOpAction2, but it also does nothing when invoked.
 */
private object NoOpAction5 : () -> Unit {
    override fun invoke() {
        // Action par défaut : ne fait rien.
    }
}
