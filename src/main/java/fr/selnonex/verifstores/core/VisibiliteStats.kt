package fr.selnonex.verifstores.core

/** Visibilité d'un appareil dans les statistiques. */
enum class VisibiliteStats { PUBLIC, PRIVE }
