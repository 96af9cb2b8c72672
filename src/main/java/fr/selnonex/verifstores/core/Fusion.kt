package fr.selnonex.verifstores.core

/** Tous les relevés reçus, sans doublon, et les désaccords entre techniciens. */
data class Fusion(
    val releves: List<Releve>,
    val desaccords: List<Desaccord>,
) {
    /** Le dernier relevé de chaque store, par numéro en majuscules. */
    val courant: Map<String, Releve> by lazy {
        releves.sortedBy { it.horodatage }.associateBy { it.numeroStore.uppercase() }
    }

    /** Les relevés d'un store, du plus ancien au plus récent. */
    fun historique(numero: String): List<Releve> =
        releves.filter { it.numeroStore.equals(numero, ignoreCase = true) }.sortedBy { it.horodatage }
}
