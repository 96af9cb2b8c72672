package fr.selnonex.verifstores.core

/** Réunit les paquets de plusieurs appareils : l'ordre de réception ne compte pas. */
object Fusionneur {

    fun fusionner(paquets: List<PaquetEchange>): Fusion {
        val releves = paquets.flatMap { it.releves }.distinctBy { it.identite }.sortedBy { it.horodatage }
        // Désaccord : les derniers relevés de techniciens différents ne donnent pas le même état.
        val desaccords = releves.groupBy { it.numeroStore.uppercase() }.mapNotNull { (numero, liste) ->
            val derniers = liste.groupBy { it.technicien.cle }.map { (_, siens) -> siens.last() }
            if (derniers.map { it.etat }.distinct().size > 1) Desaccord(numero, derniers) else null
        }
        return Fusion(releves, desaccords)
    }
}
