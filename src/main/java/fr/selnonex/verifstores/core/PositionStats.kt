package fr.selnonex.verifstores.core

/** Où s'affichent les statistiques : leur onglet, ou au-dessus de la liste du terrain. */
enum class PositionStats { ONGLET, TERRAIN }
