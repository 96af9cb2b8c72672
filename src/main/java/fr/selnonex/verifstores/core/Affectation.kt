package fr.selnonex.verifstores.core

/**
 * Affectation d'un technicien : un étage, et éventuellement un bloc
 * et/ou une parité. [etage] vide = tous les étages.
 */
data class Affectation(
    val technicien: Technicien,
    val etage: String,              // "R+2" ; vide = tous les étages
    val bloc: String,               // vide = tous les blocs
    val parite: Parite = Parite.TOUS,
) {
    /**
     * A blank etage or bloc means no filter; every filter that is set must match.
     */
    fun concerne(s: Store): Boolean {
        if (etage.isNotBlank() && !memeEtage(s.etage, etage)) return false
        if (bloc.isNotBlank() && !s.bloc.equals(bloc, ignoreCase = true)) return false
        return when (parite) {
            Parite.TOUS -> true
            Parite.PAIRS -> s.estPair
            Parite.IMPAIRS -> !s.estPair
        }
    }

    /**
     * Example: blank etage, bloc "A", PAIRS gives "tous étages · bloc A · " followed by the parity
     * label.
     */
    val libelle: String get() = buildString {
        append(etage.ifBlank { "tous étages" })
        if (bloc.isNotBlank()) append(" · bloc $bloc")
        if (parite != Parite.TOUS) append(" · ${parite.libelle}")
    }

    /** Compare les premiers nombres des deux étages, sinon le texte sans casse. */
    private fun memeEtage(etageStore: String, etageAffectation: String): Boolean {
        // Only the first digit run counts: "R+2" matches "2" but not "R+12"; etages without digits
        // compare as text.
        val a = Regex("""\d+""").find(etageStore)?.value
        val b = Regex("""\d+""").find(etageAffectation)?.value
        return if (a != null && b != null) a == b
        else etageStore.equals(etageAffectation, ignoreCase = true)
    }
}
