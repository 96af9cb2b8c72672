/*
 * Binds a removal callback to one technician, so calling this no-argument function passes that
 * technician to it.
 */
package fr.selnonex.verifstores.ui

import fr.selnonex.verifstores.core.TechnicienDb

/** Supprime un technicien de la liste. */
private class SupprimerTechnicienAction(
    private val onSupprimerTechnicien: (TechnicienDb) -> Unit,
    private val tech: TechnicienDb,
) : () -> Unit {
    override fun invoke() {
        onSupprimerTechnicien(tech)
    }
}
