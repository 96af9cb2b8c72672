package fr.selnonex.verifstores.core

/**
 * Une ligne du récap (un store potentiel).
 *
 * Elle décrit des faits sur une ligne.
 */
data class Store(
    val etage: String,       // brut, ex: "2" ou "2F" ou ""
    val bloc: String,        // ex: "B" ou ""
    val local: String,       // ex: "Studio-3" ou ""
    val numero: String,      // ex: "3", "1B14" ou ""
    val type: TypeStore,
    val etat: EtatStore,
    val ligneSource: Int,    // numéro de ligne source
) {
    /** Numéro en entier, ou null si pas un numéro chiffré valide. */
    val numeroChiffre: Int?
        get() = REGEX_NUMERO.find(numero)?.groupValues?.get(3)?.toIntOrNull()

    /** Pair si numéro chiffré pair. false si pas de numéro chiffré. */
    val estPair: Boolean
        get() = numeroChiffre?.let { it % 2 == 0 } ?: false

    /**
     * Étage déduit du numéro du store (ex: "1B14" → "1", "114" → "11").
     * null si aucun chiffre avant le numéro de local.
     */
    val etageDeduit: String?
        get() = REGEX_NUMERO.find(numero)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }

    /**
     * Bloc déduit du numéro (lettre avant les derniers chiffres : "1B14" → "B").
     * null si pas de lettre de bloc.
     */
    val blocDeduit: String?
        get() = REGEX_NUMERO.find(numero)?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }

    /** Vrai si l'étage déclaré correspond à celui déduit du numéro. */
    val etageCoherent: Boolean
        get() {
            // A single-digit number such as "3" leaves group 1 empty, so its floor is never
            // judged.
            val deduit = etageDeduit ?: return true // pas d'étage dans le numéro : on ne juge pas
            val declare = REGEX_CHIFFRES.find(etage)?.value ?: return true // étage déclaré sans chiffres
            // String comparison: a declared "02" does not match a deduced "2".
            return declare == deduit
        }

    /** Vrai si le bloc déclaré correspond à celui déduit du numéro. */
    val blocCoherent: Boolean
        get() {
            // Uppercased on both sides because the pattern also accepts a–d, so "1b14" agrees with
            // bloc "B".
            val deduit = blocDeduit?.uppercase() ?: return true
            val declare = bloc.trim().uppercase()
            // An empty declared bloc counts as coherent.
            return declare.isEmpty() || declare == deduit
        }

    /** Vrai si la ligne n'a ni numéro ni local. */
    val estVide: Boolean
        get() = numero.isBlank() && local.isBlank()

    companion object {
        // Groupe 1 = chiffres-étage (avant la lettre), groupe 2 = lettre-bloc,
        // groupe 3 = numéro de local. Ex: "1B14" → "1"/"B"/"14"; "114" → "11"/""/"4";
        // "12" → "1"/""/"2". déduit étage = groupe 1, bloc = groupe 2.
        private val REGEX_NUMERO =
            Regex("""^\s*(\d*)\s*([A-Da-d]?)\s*(\d+)\s*$""")
        // Only the first run of digits is kept: "2F" gives "2", "R2-3" gives "2".
        private val REGEX_CHIFFRES = Regex("""\d+""")
    }
}
