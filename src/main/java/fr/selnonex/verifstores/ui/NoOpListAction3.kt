package fr.selnonex.verifstores.ui

/**
 * Ignores the list it receives, whether empty or not.
 */
private object NoOpListAction3 : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        // Action par défaut : ne fait rien.
    }
}
