package fr.selnonex.verifstores.core

/** Une feuille du classeur restructuré : un étage, ses groupes dans l'ordre. */
data class Feuille(
    val nom: String,
    val etage: String,
    val groupes: List<Groupe>,
)
