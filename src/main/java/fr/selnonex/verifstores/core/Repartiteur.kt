package fr.selnonex.verifstores.core

/**
 * Répartition automatique des stores entre techniciens.
 *
 * Tout est déterministe (mêmes entrées → même résultat).
 */
object Repartiteur {
    /**
     * Répartit les groupes entre techniciens, au plus proche de l'égalité.
     *
     * Algo : greedy par charge — on traite les groupes du plus gros au plus petit et on
     * les donne au technicien le moins chargé.
     */
    fun repartir(feuilles: List<Feuille>, techniciens: List<Technicien>): List<Affectation> {
        // Without this, minBy would throw on an empty map.
        if (techniciens.isEmpty()) return emptyList()
        // A stable sort keeps sheet order between equal sizes. Example with two technicians and
        // sizes 5, 3, 3, 2: A takes 5, B takes 3 and 3, A takes 2, giving 7 and 6.
        val groupes = feuilles.flatMap { feuille ->
            feuille.groupes.map { groupe -> Triple(feuille.etage, groupe, groupe.stores.size) }
        }.sortedByDescending { it.third }
        val charge = techniciens.associateWith { 0 }.toMutableMap()
        val affectations = ArrayList<Affectation>()
        for ((etage, groupe, taille) in groupes) {
            // Ties go to the first technician in the given list, since associateWith keeps list
            // order.
            val moinsCharge = charge.minBy { it.value }.key
            affectations += Affectation(moinsCharge, etage, groupe.bloc, groupe.parite)
            charge[moinsCharge] = charge.getValue(moinsCharge) + taille
        }
        return affectations
    }

    /** Le lot d'un technicien = l'union de ses groupes affectés. */
    fun lotDe(stores: List<Store>, affectations: List<Affectation>, technicien: Technicien): List<Store> {
        // Technicians are matched by cle, not by object equality.
        val siennes = affectations.filter { it.technicien.cle == technicien.cle }
        if (siennes.isEmpty()) return emptyList()
        return stores.filter { store -> siennes.any { a -> a.concerne(store) } }
    }

    /**
     * Avancement d'un lot : (stores relevés, total). Un store compte relevé dès qu'il
     * figure dans l'état courant de la fusion.
     */
    fun avancement(stores: List<Store>, fusion: Fusion): Pair<Int, Int> {
        val courant = fusion.courant
        // Numbers are looked up in upper case.
        val faits = stores.count { it.numero.uppercase() in courant }
        return faits to stores.size
    }
}
