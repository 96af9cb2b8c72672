package fr.selnonex.verifstores.core

/** Un technicien, identifié par son nom et son appareil. */
data class Technicien(val nom: String, val appareil: String) {
    /** Clé unique de la forme "nom@appareil". */
    val cle get() = "$nom@$appareil"
}
