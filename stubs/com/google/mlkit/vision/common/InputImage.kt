// Doublure de ML Kit, pour les essais ici seulement : garde les octets de la photo,
// que la doublure de TextRecognizer fait lire par tesseract.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri

class InputImage private constructor(val octets: ByteArray) {
    companion object {
        /**
         * Keeps the raw file bytes, where ML Kit decodes a bitmap.
         */
        @JvmStatic
        fun fromFilePath(context: Context, imageUri: Uri): InputImage =
            InputImage(context.contentResolver.openInputStream(imageUri)!!.use { it.readBytes() })
    }
}
