/*
 * Runs on-device ML Kit text recognition on a photo and returns the rows that
 * TableauDepuisPhoto.assembler builds from the words. The recognizer's callback task is bridged
 * into the suspend function, then each non-empty word that has a bounding box is passed through
 * corrigerCodes and kept with its box edges.
 */
package fr.selnonex.verifstores.core

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Lecture de la photo via le moteur OCR local (Google ML Kit), sur l'appareil.
 */
object LectureOcr {

    /** Lit une photo et en reconstitue le tableau (voir [TableauDepuisPhoto] pour la logique de lignes). */
    suspend fun lire(contexte: Context, image: Uri): List<List<String>> {
        val entree = InputImage.fromFilePath(contexte, image)
        val lecteur = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Resumes once: with the Text on success, or, on failure, after closing the client, by
        // rethrowing the exception to the caller.
        val texte = suspendCoroutine<Text> { k ->
            lecteur.process(entree)
                .addOnSuccessListener { k.resume(it) }
                .addOnFailureListener { lecteur.close(); k.resumeWithException(it) }
        }
        val mots = mutableListOf<MotReconnu>()
        for (bloc in texte.textBlocks) for (ligne in bloc.lines) for (element in ligne.elements) {
            // Words without a box are skipped, because the assembly needs their positions.
            val cadre = element.boundingBox ?: continue
            val contenu = element.text.trim()
            if (contenu.isNotEmpty()) {
                mots.add(MotReconnu(TableauDepuisPhoto.corrigerCodes(contenu), cadre.left, cadre.top, cadre.right, cadre.bottom))
            }
        }
        // Only reached on success; the failure path has already closed the client.
        lecteur.close()
        return TableauDepuisPhoto.assembler(mots)
    }
}
