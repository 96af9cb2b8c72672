package fr.selnonex.verifstores.core

/** Réglages généraux de l'application. */
data class ReglagesApp(
    val theme: ThemeApp = ThemeApp.SYSTEME,
    val masquerOk: Boolean = false,
    val horsLigneStrict: Boolean = false,
    val modeGamerActif: Boolean = false,
    val accesGamer: AccesGamer = AccesGamer.RESPONSABLE,
    val visibiliteStats: VisibiliteStats = VisibiliteStats.PRIVE,
    val positionStats: PositionStats = PositionStats.ONGLET,
)
