package fr.selnonex.verifstores.core

import java.util.Locale

/**
 * L'état réel d'un store.
 */
enum class EtatStore(val libelle: String) {
    FONCTIONNEL("Fonctionnel"),
    NON_FONCTIONNEL("Non fonctionnel"),
    NON_CONTROLE("Non contrôlé"),
    INCONNU("");

    companion object {
        /** Lit l'état à partir de son texte. */
        fun depuis(texte: String?): EtatStore {
            val t = texte?.trim()?.lowercase(Locale.ROOT) ?: return INCONNU
            return when {
                t.startsWith("non fonction") -> NON_FONCTIONNEL
                t.startsWith("à vérifier") || t.startsWith("non contr") -> NON_CONTROLE
                t.startsWith("fonction") -> FONCTIONNEL
                t == "ok" -> FONCTIONNEL
                t == "hs" -> NON_FONCTIONNEL
                else -> INCONNU
            }
        }
    }
}
