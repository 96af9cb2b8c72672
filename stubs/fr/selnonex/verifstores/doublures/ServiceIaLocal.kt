// Doublure du service d'IA, pour les essais ici seulement : un serveur HTTP sur 127.0.0.1 qui
// lit la photo reçue avec tesseract et répond ses lignes en CSV, dans l'enveloppe du dialecte
// de la demande. L'application l'atteint par ReglagesIa.adresse = ServiceIaLocal.adresse.
package fr.selnonex.verifstores.doublures

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.selnonex.verifstores.core.FournisseurIa
import fr.selnonex.verifstores.core.MotReconnu
import fr.selnonex.verifstores.core.PaquetJson
import fr.selnonex.verifstores.core.TableauDepuisPhoto
import java.net.InetSocketAddress
import java.util.Base64

class ServiceIaLocal {

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { repondre(it) }
    }

    /** L'adresse de base du service, p. ex. http://127.0.0.1:40123 (valable après [demarrer]). */
    val adresse: String get() = "http://127.0.0.1:${serveur.address.port}"

    /** Nombre de demandes reçues. */
    var demandes = 0
        private set

    fun demarrer(): ServiceIaLocal = apply { serveur.start() }

    fun arreter() = serveur.stop(0)

    private fun repondre(e: HttpExchange) {
        demandes++
        val h = e.requestHeaders
        // Le dialecte se reconnaît à l'en-tête de clé (et à l'adresse pour Gemini).
        val (dialecte, cle) = when {
            h.containsKey("x-goog-api-key") || e.requestURI.path.endsWith(":generateContent") ->
                FournisseurIa.GEMINI to h.getFirst("x-goog-api-key")
            h.containsKey("x-api-key") -> FournisseurIa.ANTHROPIC to h.getFirst("x-api-key")
            else -> FournisseurIa.OPENAI to h.getFirst("Authorization")?.removePrefix("Bearer")
        }
        val corps = e.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        // Any non-blank key passes, where the real services reject unknown keys, and the prompt
        // and model sent are never read.
        val (code, json) = if (cle.isNullOrBlank()) {
            401 to """{"error":{"message":"Clé absente."}}"""
        } else {
            val photo = Base64.getDecoder().decode(image(PaquetJson.lireJsonBrut(corps)).orEmpty())
            val mots = Tesseract.lire(photo).map { MotReconnu(it.texte, it.gauche, it.haut, it.droite, it.bas) }
            // The answer is tesseract's text rebuilt into rows joined by ';', not a model's reply.
            val texte = txt(TableauDepuisPhoto.assembler(mots).joinToString("\n") { it.joinToString(";") })
            // Envelopes hold only the reply text, while the real APIs also return fields such as
            // ids and usage.
            200 to when (dialecte) {
                FournisseurIa.GEMINI -> """{"candidates":[{"content":{"parts":[{"text":$texte}]}}]}"""
                FournisseurIa.ANTHROPIC -> """{"content":[{"type":"text","text":$texte}]}"""
                else -> """{"choices":[{"message":{"role":"assistant","content":$texte}}]}"""
            }
        }
        val octets = json.toByteArray(Charsets.UTF_8)
        e.responseHeaders.add("Content-Type", "application/json")
        e.sendResponseHeaders(code, octets.size.toLong())
        e.responseBody.use { it.write(octets) }
    }

    /** Le base64 de la photo, où qu'il soit : « data » (Gemini, Anthropic) ou une adresse « data: » (OpenAI). */
    private fun image(v: Any?): String? = when (v) {
        is Map<*, *> -> (v["data"] as? String)
            ?: (v["url"] as? String)?.takeIf { it.startsWith("data:") }?.substringAfter("base64,")
            ?: v.values.firstNotNullOfOrNull { image(it) }
        is List<*> -> v.firstNotNullOfOrNull { image(it) }
        else -> null
    }

    /** Une chaîne mise en JSON. */
    private fun txt(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c.code < 0x20 -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
