package fr.selnonex.verifstores.core

/**
 * Réglages de l'assistant IA.
 */
data class ReglagesIa(
    val fournisseur: FournisseurIa = FournisseurIa.ANTHROPIC,
    /** Modèle ; vide → défaut du fournisseur. */
    val modele: String = "",
    /** Adresse de base ; vide → défaut du fournisseur. */
    val adresse: String = "",
    /** Clé d'API. */
    val cle: String = "",
    /** Analyse auto des photos d'état par l'IA. */
    val autoAnalysePhotoStore: Boolean = false,
    /** Interprétation automatique de l'OCR par l'IA. */
    val autoInterpretationOcr: Boolean = false,
    /** Audit de cohérence automatique. */
    val autoAuditCoherence: Boolean = false,
    /** Autorise l'IA à lire les photos. Désactivé par défaut. */
    val utiliserIaPourLecturePhoto: Boolean = false,
) {
    /** Modèle effectif : le réglage, ou le défaut du fournisseur. */
    val modeleEffectif: String get() = modele.ifBlank { fournisseur.modeleParDefaut }

    /** Adresse de base effective : le réglage, ou le défaut du fournisseur. */
    val adresseEffective: String get() = adresse.ifBlank { fournisseur.adresseParDefaut }

    /** Utilisable dès qu'une clé, un modèle et une adresse sont renseignés. */
    val utilisable: Boolean get() = cle.isNotBlank() && modeleEffectif.isNotBlank() && adresseEffective.isNotBlank()
}
