package fr.selnonex.verifstores.core

/** Gravité d'une anomalie ; l'ordre de déclaration est l'ordre d'affichage du rapport. */
enum class GraviteAnomalie { BLOQUANTE, A_VERIFIER, INFORMATIVE }
