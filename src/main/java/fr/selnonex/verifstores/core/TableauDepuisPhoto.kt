package fr.selnonex.verifstores.core

import kotlin.math.abs

/**
 * Reconstruit un TABLEAU à partir des mots reconnus par l'OCR sur une photo.
 *
 * Principe : on regroupe les mots qui sont sur la même « ligne de texte » (centres Y
 * proches), puis, dans chaque ligne, on attribue chaque mot à une colonne en se basant
 * sur la POSITION X (le mot se cale sous la colonne dont la position est la plus proche).
 * Sans cela, un mot d'une cellule vide ferait « décaler » toute la ligne et les valeurs
 * se retrouveraient sous les mauvais en-têtes.
 *
 * Les colonnes sont déduites des bords gauches des mots : on groupe ces positions, le
 * nombre de colonnes est le nombre de GRAPPES. Une colonne n'est retenue que si elle est
 * assez remplie (au moins 2 mots et au moins 5 % des mots) : cela évite de fabriquer une
 * colonne fantôme à partir d'un mot isolé.
 *
 * ⚠ ON N'INVENTE AUCUNE DONNÉE : on ne fait que regrouper ce que l'OCR a lu.
 *
 * Écran DÉCALÉ : si l'écran n'est pas de face, les colonnes sont INCLINÉES (vers la
 * gauche ou la droite). On corrige en DÉ-INCLINANT : on calcule la pente moyenne des
 * mots (régression Y = pente × X) puis, pour chaque mot, on ramène son Y comme s'il
 * était sur une ligne horizontale. Cela recale les rangées sans rien déformer d'autre,
 * et permet de retrouver chaque valeur SOUS SON EN-TÊTE même quand la photo est de travers.
 */
object TableauDepuisPhoto {

    fun assembler(mots: List<MotReconnu>, toleranceLigne: Double = 0.6): List<List<String>> {
        if (mots.isEmpty()) return emptyList()

        // Median height (the upper one when the count is even), at least 1, so the line threshold
        // is never zero.
        val hauteurType = mots.map { it.hauteur }.sorted()[mots.size / 2].coerceAtLeast(1) // hauteur typique d'un mot
        val pente = penteMoyenne(mots)

        // ÉTAPE 1 — redressement : on retient le Y de chaque mot corrigé de l'inclinaison
        // (yR = yReel - pente × xReel). Sur un écran de face, la pente est ~0 : rien ne change.
        val redresses = mots.map { it to (it.centreY - pente * it.centreX) }

        // ÉTAPE 2 — regroupement en LIGNES sur cet axe redressé.
        val seuil = hauteurType * toleranceLigne
        val lignes = mutableListOf<MutableList<MotReconnu>>()
        val refs = mutableListOf<Double>()
        for ((mot, yr) in redresses.sortedBy { it.second }) {
            // Takes the FIRST reference within the threshold, not the nearest. Words arrive sorted
            // by corrected Y, so they join lines from the top.
            val i = refs.indexOfFirst { abs(it - yr) < seuil }
            if (i >= 0) {
                lignes[i].add(mot)
                // Running mean of the line's corrected Y, so later words are compared to the
                // updated centre. Example: ref 100 with one word, a second word at 104 gives (100
                // × 1 + 104) / 2 = 102.
                refs[i] = (refs[i] * (lignes[i].size - 1) + yr) / lignes[i].size
            } else { lignes.add(mutableListOf(mot)); refs.add(yr) }
        }

        // ÉTAPE 3 — colonnes déduites des bords GAUCHES réels (l'écran de travers donne des
        // bords un peu étagés ; un tolérant ~1,6× regroupe ceux d'une même colonne).
        val colonnesX = trouverColonnes(mots, hauteurType)
        if (colonnesX.isEmpty()) {
            // Without columns, each row is its words from left to right, so rows can have
            // different lengths.
            return lignes.map { l -> l.sortedBy { it.gauche }.map { it.texte } }
        }

        // ÉTAPE 4 — pour chaque ligne (de haut en bas), on place chaque mot sous la colonne
        // dont la position X est la plus proche. Une cellule vide restera donc vide.
        return lignes.sortedBy { l -> l.minOf { it.centreY } }.map { l ->
            val cases = Array(colonnesX.size) { mutableListOf<MotReconnu>() }
            l.forEach { mot ->
                val c = colonnesX.indices.minByOrNull { abs(colonnesX[it] - mot.gauche) } ?: 0
                cases[c].add(mot)
            }
            cases.map { c -> c.sortedBy { it.gauche }.joinToString(" ") { it.texte } }
        }.filter { l -> l.any { it.isNotBlank() } }
    }

    /** Pente moyenne de la page (régression linéaire Y en fonction de X). 0 si la page est droite. */
    private fun penteMoyenne(mots: List<MotReconnu>): Double {
        // Below 8 words the slope is not estimated and the page is treated as straight.
        if (mots.size < 8) return 0.0
        val n = mots.size
        val mx = mots.sumOf { it.centreX } / n
        val my = mots.sumOf { it.centreY } / n
        var num = 0.0; var den = 0.0
        for (m in mots) { num += (m.centreX - mx) * (m.centreY - my); den += (m.centreX - mx) * (m.centreX - mx) }
        // Every word has the same centre X, so there is no slope to compute.
        if (den == 0.0) return 0.0
        val p = num / den
        // On ignore une pente implausible (évite de « tordre » la page à tort).
        return if (abs(p) > 0.35) 0.0 else p
    }

    /** Positions X (bords gauches) des colonnes, par grappes assez remplies. */
    private fun trouverColonnes(mots: List<MotReconnu>, hauteurType: Int): List<Double> {
        // Tolérance LARGE (1,6× la hauteur d'un mot) pour regrouper les bords gauches décalés
        // d'une photo inclinée.
        val ecart = hauteurType * 1.6
        val gauches = mots.map { it.gauche.toDouble() }.sorted()
        val grappes = mutableListOf<MutableList<Double>>()
        for (g in gauches) {
            val last = grappes.lastOrNull()
            // Compares to the LAST edge of the cluster, not its first, so a chain of close edges
            // can spread wider than ecart overall.
            if (last != null && g - last.last() < ecart) last.add(g) else grappes.add(mutableListOf(g))
        }
        // At least 2 words, or 5 % of all words if that is more. Example: 100 words → 5, 30 words
        // → 2.
        val minimum = (mots.size / 20).coerceAtLeast(2)
        return grappes.filter { it.size >= minimum }.map { it.sum() / it.size }.sorted()
    }

    /**
     * Corrige les confusions lettres/chiffres typiques de l'OCR (O/o → 0, l/I/i/| → 1,
     * S/s → 5, B → 8) dans un texte qui a la forme d'un code, puis le met en majuscules.
     * Tout autre texte est rendu tel quel, sans les espaces autour.
     */
    fun corrigerCodes(texte: String): String {
        val t = texte.trim()
        val code = Regex("^([0-9OolIiSsB|]{0,2})([A-Da-d])([0-9OolIiSsB|]{1,4})$").matchEntire(t)
        if (code == null && !t.matches(Regex("^[0-9OolIiSsB|]{3,6}$"))) return t
        fun chiffre(c: Char) = when (c) {
            'O', 'o' -> '0'
            'l', 'I', 'i', '|' -> '1'
            'S', 's' -> '5'
            'B' -> '8'
            else -> c
        }
        fun chiffres(s: String) = s.map { c -> if (c.isDigit()) c else chiffre(c) }.joinToString("")
        // Only the digit positions are mapped, the bloc letter is kept; then all is uppercased.
        // Example: "c1O" → "C10", "1B02O" → "1B020".
        val (avant, bloc, apres) = code?.destructured ?: return chiffres(t).uppercase()
        return (chiffres(avant) + bloc + chiffres(apres)).uppercase()
    }

    /** Lignes sous-remplies par rapport à la structure normale du tableau. */
    fun lignesDouteuses(lignes: List<List<String>>): Set<Int> {
        if (lignes.isEmpty()) return emptySet()
        val largeurNormale = lignes.map { l -> l.count { it.isNotBlank() } }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: return emptySet()
        // Flags rows with at least 2 fewer filled cells than the most frequent count. Example:
        // normal 5, a row with 3 is flagged, a row with 4 is not.
        return lignes.indices.filter { i -> lignes[i].count { it.isNotBlank() } < largeurNormale - 1 }.toSet()
    }
}
