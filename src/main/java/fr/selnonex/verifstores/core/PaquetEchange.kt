package fr.selnonex.verifstores.core

/** Le « contenu » d'un échange. */
data class PaquetEchange(
    val version: Int = 1,
    val auteur: Technicien,
    val chantier: String,
    val cree: Long,
    val releves: List<Releve>,
    val affectations: List<Affectation> = emptyList(),
)
