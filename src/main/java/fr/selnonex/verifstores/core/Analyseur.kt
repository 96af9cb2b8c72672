/*
 * Turns a list of Store rows into a Rapport. analyser sets empty rows aside and runs four
 * independent checks on the rest: duplicates, per-store floor and block consistency, missing type
 * or state, and overall structure. It then returns the kept rows with anomalies ordered by
 * severity. genererChantierMac19 builds a fixed sample of rows without running any check. The
 * object holds no state, so calls can come in any order.
 */
package fr.selnonex.verifstores.core

/**
 * Moteur d'analyse pur : détecte les anomalies d'un tableau de stores.
 * Aucune dépendance Android.
 */
object Analyseur {

    fun analyser(stores: List<Store>): Rapport {
        val anomalies = mutableListOf<Anomalie>()

        // Empty rows take no part in any later check or in the report's store list; only their
        // source line numbers survive, gathered into one LigneVide anomaly.
        val valides = stores.filterNot { it.estVide }
        val vides = stores.filter { it.estVide }.map { it.ligneSource }
        if (vides.isNotEmpty()) anomalies += Anomalie.LigneVide(vides)

        anomalies += doublons(valides)
        anomalies += incoherences(valides)
        anomalies += champsManquants(valides)
        anomalies += structure(valides)

        // sortedBy is stable, so anomalies of equal gravite keep the order in which the checks
        // ran.
        return Rapport(valides, anomalies.sortedBy { it.gravite.ordinal })
    }

    /**
     * Numbers are trimmed and upper-cased before grouping, so " 2a001" and "2A001" collide; blank
     * numbers are never reported.
     */
    private fun doublons(stores: List<Store>): List<Anomalie> =
        stores.filter { it.numero.isNotBlank() }
            .groupBy { it.numero.trim().uppercase() }
            .filterValues { it.size > 1 }
            .map { (numero, groupe) ->
                // Identiques = mêmes champs sauf la ligne d'origine.
                val exemplaires = groupe.map { it.copy(ligneSource = 0) }.distinct()
                // The flag is true only when all rows of the group match field for field once
                // ligneSource is zeroed, for example the same line pasted twice.
                Anomalie.Doublon(numero, groupe.map { it.ligneSource }, exemplaires.size == 1)
            }

    /** Signale les étages et blocs incohérents de chaque store. */
    private fun incoherences(stores: List<Store>): List<Anomalie> {
        val resultat = mutableListOf<Anomalie>()
        for (s in stores) {
            if (!s.etageCoherent) {
                // A store with no deduced floor or block shows "?" as the expected value.
                resultat += Anomalie.EtageIncoherent(
                    s.numero, s.etage, s.etageDeduit ?: "?", listOf(s.ligneSource),
                )
            }
            if (!s.blocCoherent) {
                resultat += Anomalie.BlocIncoherent(
                    s.numero, s.bloc, s.blocDeduit ?: "?", listOf(s.ligneSource),
                )
            }
        }
        return resultat
    }

    private fun champsManquants(stores: List<Store>): List<Anomalie> {
        val resultat = mutableListOf<Anomalie>()
        for (s in stores) {
            // One store can yield two ChampManquant entries, one per unknown field.
            if (s.type == TypeStore.INCONNU) {
                resultat += Anomalie.ChampManquant(s.numero, "type", listOf(s.ligneSource))
            }
            if (s.etat == EtatStore.INCONNU) {
                resultat += Anomalie.ChampManquant(s.numero, "état", listOf(s.ligneSource))
            }
        }
        return resultat
    }

    /**
     * Analyse de structure globale :
     *  - étages mélangés (R+2 puis R+5 etc.)
     *  - bloc dispersé : un même bloc réapparaît alors qu'on a déjà quitté un autre
     */
    private fun structure(stores: List<Store>): List<Anomalie> {
        val resultat = mutableListOf<Anomalie>()

        // Étages mélangés
        val etages = stores.map { it.etage.trim() }.filter { it.isNotBlank() }.distinct()
        // Floor strings are compared exactly after trimming, case included; any two distinct
        // values give one anomaly listing every kept row.
        if (etages.size > 1) {
            resultat += Anomalie.EtagesMelanges(etages, stores.map { it.ligneSource })
        }

        // Bloc dispersé : regrouper les apparitions consécutives de bloc non vide
        val suite = stores.map { it.bloc.trim().uppercase() }.filter { it.isNotBlank() }
        val morceaux = mutableMapOf<String, Int>()
        var precedent: String? = null
        for (b in suite) {
            // A new run starts whenever the block changes: the sequence A, A, B, A gives A = 2 and
            // B = 1, so only A is reported.
            if (b != precedent) morceaux[b] = (morceaux[b] ?: 0) + 1
            precedent = b
        }
        for ((bloc, n) in morceaux) {
            if (n > 1) {
                // The line list covers every row of that block, not only those in later runs.
                resultat += Anomalie.BlocDisperse(
                    bloc, n,
                    stores.filter { it.bloc.trim().uppercase() == bloc }.map { it.ligneSource },
                )
            }
        }

        return resultat
    }

    /**
     * Génère le chantier fictif MAC19 : 5 étages R+2→R+6, blocs A–D,
     * 150 numéros par bloc (001 à 150), soit 3000 stores,
     * tout à l'état inconnu.
     */
    fun genererChantierMac19(): Rapport {
        val stores = mutableListOf<Store>()
        var index = 1
        val etages = listOf("R+2", "R+3", "R+4", "R+5", "R+6")
        val blocs = listOf("A", "B", "C", "D")
        for (etage in etages) {
            // Uses the floor label's last character, so R+4, block B, item 17 gives the number
            // 4B017.
            val chiffreEtage = etage.last().toString()
            for (bloc in blocs) {
                for (i in 1..150) {
                    stores += Store(
                        etage = etage,
                        bloc = bloc,
                        local = "",
                        numero = "$chiffreEtage$bloc${i.toString().padStart(3, '0')}",
                        type = TypeStore.INCONNU,
                        etat = EtatStore.INCONNU,
                        ligneSource = index++,
                    )
                }
            }
        }
        // 5 floors × 4 blocks × 150 gives 3000 stores with ligneSource 1 to 3000; analyser is not
        // run, so the anomaly list stays empty.
        return Rapport(stores, emptyList())
    }
}
