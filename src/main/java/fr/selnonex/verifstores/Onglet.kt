package fr.selnonex.verifstores

/** Onglets de navigation principaux. */
enum class Onglet(val libelle: String) {
    /**
     * Declaration order sets ordinal and the order of entries.
     */
    DOCUMENT("Doc"),
    TERRAIN("Terrain"),
    STATS("Stats"),
    HISTORIQUE("Histo"),
    ECHANGE("Sync"),
    REGLAGES("Options"),
}
