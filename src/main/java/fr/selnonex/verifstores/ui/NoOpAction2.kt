package fr.selnonex.verifstores.ui

/**
 * Single shared instance of a callback that ignores every call.
 */
private object NoOpAction2 : () -> Unit {
    override fun invoke() {
        // Action par défaut : ne fait rien.
    }
}
