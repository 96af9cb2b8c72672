package fr.selnonex.verifstores.core

/** Deux techniciens ont relevé le même store avec des résultats différents. */
data class Desaccord(
    val numeroStore: String,
    val releves: List<Releve>,
) {
    /** Phrase qui nomme le store et les techniciens en désaccord. */
    val libelle: String
        get() {
            // distinct names each technician once, so readings by A, B and A give "A et B".
            val techniciens = releves.map { it.technicien.nom }.distinct()
            return "Le store $numeroStore a été relevé différemment par " + techniciens.joinToString(" et ")
        }
}
