package fr.selnonex.verifstores.core

/** Réglages de traitement des stores. */
data class Reglages(
    val uneFeuilleParEtage: Boolean = true,
    val separerPairsImpairs: Boolean = true,
    val ordreBlocs: List<String> = emptyList(),
    val retirerDoublonsIdentiques: Boolean = false,
    val retirerLignesVides: Boolean = true,
    val repeterLocal: Boolean = true,
)
