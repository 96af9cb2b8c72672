package fr.selnonex.verifstores.core

/** Les stores d'un bloc et d'une parité, triés par numéro. */
data class Groupe(
    val bloc: String,
    val parite: Parite,
    val stores: List<Store>,
)
