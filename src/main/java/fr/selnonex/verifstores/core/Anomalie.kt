package fr.selnonex.verifstores.core

/** Une anomalie trouvée dans une feuille, avec les lignes concernées. */
sealed class Anomalie {

    /**
     * Every subclass sets gravite in its body, so it is left out of the data-class equals,
     * hashCode and copy.
     */
    abstract val gravite: GraviteAnomalie

    /** Libellé court et lisible, pour la liste des anomalies. */
    abstract val libelle: String

    /** Position(s) où l'anomalie apparaît dans la feuille. */
    abstract val lignes: List<Int>

    /** Le même numéro apparaît plusieurs fois. */
    data class Doublon(
        val numero: String,
        override val lignes: List<Int>,
        val identiques: Boolean,
    ) : Anomalie() {
        // Repeats with the same values are only informative; repeats whose values differ block.
        override val gravite = if (identiques) GraviteAnomalie.INFORMATIVE else GraviteAnomalie.BLOQUANTE
        // A getter, so the text is rebuilt on each read from numero, lignes and identiques.
        override val libelle: String
            get() = if (identiques) {
                "Le store $numero apparaît ${lignes.size} fois, à l'identique"
            } else {
                "Le store $numero apparaît ${lignes.size} fois, avec des valeurs DIFFÉRENTES"
            }
    }

    /** La feuille mélange plus d'un étage. */
    data class EtagesMelanges(
        val etages: List<String>,
        override val lignes: List<Int>,
    ) : Anomalie() {
        override val gravite = GraviteAnomalie.BLOQUANTE
        /**
         * Fixed at construction; etages ["2", "3"] gives "2 étages sur la même feuille : 2, 3".
         */
        override val libelle = "${etages.size} étages sur la même feuille : ${etages.joinToString(", ")}"
    }

    /** La lecture même du numéro dit qu'il n'est pas au bon bloc. */
    data class BlocIncoherent(
        val numero: String,
        val declare: String,
        val deduit: String,
        override val lignes: List<Int>,
    ) : Anomalie() {
        /**
         * A number that disagrees with its declared bloc is flagged for checking and does not
         * block.
         */
        override val gravite = GraviteAnomalie.A_VERIFIER
        override val libelle =
            "Le store $numero est déclaré au bloc $declare, son numéro indique $deduit"
    }

    /** Le numéro du store indique un autre étage que celui déclaré. */
    data class EtageIncoherent(
        val numero: String,
        val declare: String,
        val deduit: String,
        override val lignes: List<Int>,
    ) : Anomalie() {
        override val gravite = GraviteAnomalie.A_VERIFIER
        override val libelle =
            "Le store $numero est déclaré à l'étage $declare, son numéro indique $deduit"
    }

    /** Une valeur attendue est absente du relevé. */
    data class ChampManquant(
        val numero: String,
        val champ: String,
        override val lignes: List<Int>,
    ) : Anomalie() {
        override val gravite = GraviteAnomalie.A_VERIFIER
        override val libelle = "Le store $numero n'a pas de $champ"
    }

    /** Des lignes vides dans la feuille. */
    data class LigneVide(
        override val lignes: List<Int>,
    ) : Anomalie() {
        override val gravite = GraviteAnomalie.INFORMATIVE
        /**
         * The count is the number of entries in lignes; three give "3 ligne(s) vide(s)".
         */
        override val libelle = "${lignes.size} ligne(s) vide(s)"
    }

    /** Le même bloc apparaît en plusieurs endroits séparés. */
    data class BlocDisperse(
        val bloc: String,
        val morceaux: Int,
        override val lignes: List<Int>,
    ) : Anomalie() {
        override val gravite = GraviteAnomalie.INFORMATIVE
        /**
         * morceaux is passed separately and need not equal lignes.size.
         */
        override val libelle = "Le bloc $bloc est dispersé en $morceaux endroits"
    }
}
