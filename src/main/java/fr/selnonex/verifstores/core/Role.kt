package fr.selnonex.verifstores.core

/**
 * Rôle de l'utilisateur ; les droits découlent du rôle.
 */
enum class Role(val libelle: String, val explication: String) {
    /**
     * Any role other than TECHNICIEN may repartition, so a new entry gains that right too.
     */
    TECHNICIEN("Technicien", "Sa tournée, ses relevés, l'envoi à un collègue."),
    RESPONSABLE("Responsable", "En plus : répartir le chantier et suivre l'équipe."),
    ADMIN("Admin", "En plus : réglages, clé API, effacer le document.");

    /** Peut répartir le chantier et suivre l'équipe. */
    val peutRepartir get() = this != TECHNICIEN

    /** Réservé à l'administrateur. */
    val peutAdministrer get() = this == ADMIN

    /**
     * Matches the constant name after trimming, ignoring case. Null, blank or unknown text gives
     * TECHNICIEN.
     */
    companion object {
        /** Inconnu ou absent = le plus restrictif. */
        fun depuis(texte: String?): Role =
            entries.firstOrNull { texte?.trim().equals(it.name, ignoreCase = true) } ?: TECHNICIEN
    }
}
