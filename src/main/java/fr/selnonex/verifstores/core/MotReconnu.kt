package fr.selnonex.verifstores.core

/**
 * Un mot reconnu, avec sa boîte englobante.
 */
data class MotReconnu(
    val texte: String,
    val gauche: Int,
    val haut: Int,
    val droite: Int,
    val bas: Int,
) {
    /**
     * Dividing by 2.0 keeps the half: haut 3, bas 8 gives 5.5.
     */
    val centreY get() = (haut + bas) / 2.0
    val centreX get() = (gauche + droite) / 2.0
    val hauteur get() = bas - haut
}
