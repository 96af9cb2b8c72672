package fr.selnonex.verifstores.ui

import fr.selnonex.verifstores.core.Affectation

/**
 * Ignores the Affectation it receives; one shared instance serves every use.
 */
private object NoOpAffectationAction4 : (Affectation) -> Unit {
    override fun invoke(it: Affectation) {
        // Action par défaut : ne fait rien.
    }
}
