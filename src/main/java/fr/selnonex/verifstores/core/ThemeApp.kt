package fr.selnonex.verifstores.core

/** Thème d'affichage : [SYSTEME] suit le réglage du téléphone. */
enum class ThemeApp { SYSTEME, CLAIR, SOMBRE }
