package fr.selnonex.verifstores.core

/** Service d'IA qui lit les photos, avec son modèle et son adresse publics par défaut. */
enum class FournisseurIa(val modeleParDefaut: String, val adresseParDefaut: String) {
    ANTHROPIC("claude-sonnet-4-5", "https://api.anthropic.com/v1/messages"),
    GEMINI("gemini-2.5-flash", "https://generativelanguage.googleapis.com/v1beta/models"),
    OPENAI("gpt-4o", "https://api.openai.com/v1/chat/completions");

    /** La forme de requête et de réponse que parle ce service. */
    val dialecte: FournisseurIa get() = this
}
