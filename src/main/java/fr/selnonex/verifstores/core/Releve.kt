package fr.selnonex.verifstores.core

/**
 * Un relevé de l'état d'un store par un technicien.
 */
data class Releve(
    val numeroStore: String,
    val etat: EtatStore,
    val type: TypeStore,
    /** Estimation terrasse : null = non précisé. */
    val terrasse: Boolean?,
    /** Notes libres du technicien. */
    val commentaire: String,
    /** Photos associées à cet état. */
    val photos: List<String>,
    val technicien: Technicien,
    /** Moment du relevé (ms). */
    val horodatage: Long,
) {
    /**
     * Clé d'identité d'un relevé par store, technicien ET instant :
     * "$numeroStore|$clé|$horodatage".
     */
    val identite: String get() = "$numeroStore|${technicien.cle}|$horodatage"
}
