/*
 * Models the four states of the report shown on screen. Only the loaded state carries the file
 * name, report, settings and sheets that the Document tab displays.
 */
package fr.selnonex.verifstores

import fr.selnonex.verifstores.core.Feuille
import fr.selnonex.verifstores.core.Rapport
import fr.selnonex.verifstores.core.Reglages

/** État du rapport chargé à l'écran. */
sealed interface EtatDocument {
    data object Vide : EtatDocument
    data object Chargement : EtatDocument
    data class Erreur(val message: String) : EtatDocument
    data class Charge(
        val nomFichier: String,
        val rapport: Rapport,
        val reglages: Reglages,
        val feuilles: List<Feuille>,
    ) : EtatDocument
}
