package fr.selnonex.verifstores.core

/** Résultat d'une vérification : les stores et les anomalies. */
data class Rapport(
    val stores: List<Store>,
    val anomalies: List<Anomalie>,
) {
    /**
     * Each severity getter filters the anomalies again on every access and keeps their original
     * order.
     */
    val bloquantes: List<Anomalie>
        get() = anomalies.filter { it.gravite == GraviteAnomalie.BLOQUANTE }
    val aVerifier: List<Anomalie>
        get() = anomalies.filter { it.gravite == GraviteAnomalie.A_VERIFIER }
    val informatives: List<Anomalie>
        get() = anomalies.filter { it.gravite == GraviteAnomalie.INFORMATIVE }

    /** Nombre total de doublons (toutes occurrences du même id confondues, moins la 1re). */
    val nbDoublons: Int
        get() = anomalies.filterIsInstance<Anomalie.Doublon>().sumOf { it.lignes.size - 1 }

    /** Petit résumé : nombre de stores, puis doublons et problèmes bloquants s'il y en a. */
    fun resume(): String = buildString {
        append("${stores.size} stores")
        // Counts only the extra occurrences, so an id found on 3 lines adds 2. The getter filters
        // the anomalies again on each read.
        if (nbDoublons > 0) append(" · ${nbDoublons} doublon(s)")
        val n = bloquantes.size
        if (n > 0) append(" · $n problème(s) bloquant(s)")
    }
}
