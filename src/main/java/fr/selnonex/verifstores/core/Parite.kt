package fr.selnonex.verifstores.core

/** Côté d'une façade : tous les numéros, les pairs ou les impairs. */
enum class Parite(val libelle: String) {
    TOUS("tous"),
    PAIRS("pairs"),
    IMPAIRS("impairs"),
}
