// Doublure de ML Kit, pour les essais ici seulement : la photo est lue par tesseract, et le
// résultat rendu dans une vraie Task (play-services-tasks) déjà terminée.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import fr.selnonex.verifstores.doublures.Tesseract

object TextRecognition {
    /**
     * Options are ignored and the Task comes back already complete, whereas ML Kit's recognition
     * finishes asynchronously.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> {
            // Un bloc par bloc de tesseract, une ligne par ligne de tesseract.
            val blocs = Tesseract.lire(image.octets).groupBy { it.bloc }.values.map { mots ->
                Text.TextBlock(mots.groupBy { it.ligne }.values.map { l ->
                    Text.Line(l.map { Text.Element(it.texte, Rect(it.gauche, it.haut, it.droite, it.bas)) })
                })
            }
            return Tasks.forResult(Text(blocs))
        }

        override fun close() {}
    }
}
