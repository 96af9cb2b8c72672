// Doublure pour les essais ici : lit une photo POUR DE VRAI avec le tesseract de Debian.
// Partagée par la doublure de ML Kit (com.google.mlkit…) et par ServiceIaLocal.
package fr.selnonex.verifstores.doublures

import java.io.File

/** Un mot lu par tesseract, avec sa boîte et les numéros de bloc et de ligne qu'il lui donne. */
data class MotLu(
    val texte: String,
    val gauche: Int,
    val haut: Int,
    val droite: Int,
    val bas: Int,
    val bloc: Int,
    val ligne: String,
)

object Tesseract {

    /**
     * Les mots de la photo (`tesseract <fichier> stdout --psm 11 tsv`). Le mode 11 (texte épars)
     * cherche chaque mot où qu'il soit : sans lui, tesseract perd des colonnes entières d'un tableau.
     */
    fun lire(octets: ByteArray): List<MotLu> {
        val fichier = File.createTempFile("photo", ".img")
        try {
            fichier.writeBytes(octets)
            val p = ProcessBuilder("tesseract", fichier.path, "stdout", "--psm", "11", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = p.inputStream.bufferedReader().readText()
            p.waitFor()
            // Colonnes : level page block par line word left top width height conf text.
            return tsv.lines().drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
                .map { c ->
                    val (g, h) = c[6].toInt() to c[7].toInt()
                    MotLu(c[11].trim(), g, h, g + c[8].toInt(), h + c[9].toInt(), c[2].toInt(), "${c[2]}.${c[3]}.${c[4]}")
                }
        } finally {
            fichier.delete()
        }
    }
}
