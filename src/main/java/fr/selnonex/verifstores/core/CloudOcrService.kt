/*
 * Sends a photo to a remote text-reading service and turns the reply into table cells. lire checks
 * the settings, reads and Base64-encodes the image off the main thread, and gets the address,
 * headers and body from DialogueIa. appeler posts them, then the extracted text goes to
 * DialogueIa.lignesDe. Each failure along the way is raised as DialogueIa.ErreurIa with a readable
 * message.
 */
package fr.selnonex.verifstores.core

import android.content.Context
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lecture d'une photo de tableau par un service distant.
 *
 * La réponse passe par le contrôle du texte rendu ([DialogueIa.lignesDe]).
 */
object CloudOcrService {

    /**
     * Connection timeout in milliseconds, 20 s.
     */
    private const val DELAI_CONNEXION = 20_000

    /**
     * Read timeout in milliseconds, 120 s.
     */
    private const val DELAI_LECTURE = 120_000

    /** Envoie la photo et renvoie les cases du tableau. */
    suspend fun lire(contexte: Context, image: Uri, reglages: ReglagesIa): List<List<String>> {
        if (!reglages.utilisable) {
            throw DialogueIa.ErreurIa(
                "Renseignez la clé du service dans l'onglet Échange.",
            )
        }

        // The whole image is loaded into memory; a null stream from the resolver becomes an
        // ErreurIa.
        val octets = withContext(Dispatchers.IO) {
            contexte.contentResolver.openInputStream(image).use { flux ->
                flux?.readBytes()
            } ?: throw DialogueIa.ErreurIa("Impossible de lire cette photo.")
        }

        val encodee = Base64.encodeToString(octets, Base64.NO_WRAP)
        // Falls back to image/jpeg when the resolver reports no MIME type.
        val type = contexte.contentResolver.getType(image) ?: "image/jpeg"

        val reponse = withContext(Dispatchers.IO) {
            appeler(
                adresse = DialogueIa.adresse(reglages),
                entetes = DialogueIa.entetes(reglages),
                corps = DialogueIa.corps(reglages, encodee, type),
            )
        }

        return DialogueIa.lignesDe(DialogueIa.texteDe(reglages, reponse))
    }

    private fun appeler(
        adresse: String,
        entetes: Map<String, String>,
        corps: String,
    ): String {
        val lien = try {
            URL(adresse)
        } catch (e: Throwable) {
            throw DialogueIa.ErreurIa("Adresse du service invalide : $adresse")
        }

        val connexion = (lien.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = DELAI_CONNEXION
            readTimeout = DELAI_LECTURE
            entetes.forEach { (nom, valeur) -> setRequestProperty(nom, valeur) }
        }

        try {
            connexion.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }

            val code = connexion.responseCode
            // Non-2xx bodies come from errorStream, which may be null, leaving texte empty.
            val flux = if (code in 200..299) connexion.inputStream else connexion.errorStream
            val texte = flux?.use { lireTout(it) }.orEmpty()

            if (code !in 200..299) {
                // Message d'erreur du service s'il se lit, sinon début du texte brut
                val detail = runCatching {
                    // If parsing the error body with default settings throws, that exception's
                    // message is shown. Otherwise, the first 300 characters of the raw body are
                    // shown.
                    DialogueIa.texteDe(ReglagesIa(), texte)
                }.exceptionOrNull()?.message ?: texte.take(300)
                throw DialogueIa.ErreurIa("Le service a répondu $code.\n\n$detail")
            }
            return texte
        } catch (e: IOException) {
            // Timeouts and other stream failures are IOExceptions and all end here as a single
            // network message.
            throw DialogueIa.ErreurIa("Pas de réponse du service. Vérifiez le réseau.")
        } finally {
            connexion.disconnect()
        }
    }

    private fun lireTout(flux: InputStream): String {
        val sortie = ByteArrayOutputStream()
        val tampon = ByteArray(8192)
        while (true) {
            val lus = flux.read(tampon)
            if (lus < 0) break
            sortie.write(tampon, 0, lus)
        }
        // Decoding once at the end keeps multibyte UTF-8 characters split across reads intact.
        return sortie.toString(Charsets.UTF_8.name())
    }

}
