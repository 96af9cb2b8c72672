package fr.selnonex.verifstores.core

enum class TypeStore(val libelle: String) {
    INTERIEUR("Intérieur"),
    EXTERIEUR("Extérieur"),
    INTERVITRAGE("Intervitrage"),
    INCONNU("");

    companion object {
        /** Déduit le type depuis un texte libre, d'après son préfixe ("int", "ext") ; un
         * intérieur mentionnant "vitr" ou "fen" est un intervitrage. */
        fun depuis(texte: String?): TypeStore {
            // Null gives INCONNU; case and surrounding spaces are ignored.
            val t = texte?.trim()?.lowercase() ?: return INCONNU
            return when {
                // Must come before the plain "int" test, or intervitrage texts would match
                // INTERIEUR first.
                t.startsWith("int") && (t.contains("vitr") || t.contains("fen")) -> INTERVITRAGE
                t.startsWith("int") -> INTERIEUR
                t.startsWith("ext") -> EXTERIEUR
                else -> INCONNU
            }
        }
    }
}
