/*
 * Reads an .xlsx stream into plain text sheets, without styles or formatting. Every zip entry is
 * first loaded into memory by path. The shared-string table and the sheet names are read before
 * any sheet, because cell values refer to the strings. Each worksheet file is then parsed with its
 * own SAX handler. Each handler fills local buffers through its callbacks, so the buffer contents
 * depend on the order of the XML events.
 */
package fr.selnonex.verifstores.core

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Lecteur XLSX minimal, sans dépendance lourde (le format est un zip de fichiers XML).
 * Gère les chaînes partagées et le texte inline ; ignore le style et le formatage.
 */
object XlsxLecteur {

    /**
     * Rows can have different widths, and each row ends at its last non-empty cell.
     */
    data class FeuilleBrute(val nom: String, val lignes: List<List<String>>)

    /** Nombre de colonnes d'une feuille XLSX (dernière colonne : XFD). */
    private const val COLONNES_MAX = 16384

    /** Lit le flux .xlsx et renvoie ses feuilles, dans l'ordre des fichiers sheetN.xml, cellules par position. */
    fun lire(flux: InputStream): List<FeuilleBrute> {
        // Holds each non-directory entry's bytes, keyed by entry path; if a path repeats, the
        // later entry replaces the earlier one.
        val parties = mutableMapOf<String, ByteArray>()
        ZipInputStream(flux).use { zip ->
            var entree = zip.nextEntry
            while (entree != null) {
                if (!entree.isDirectory) parties[entree.name] = zip.readBytes()
                zip.closeEntry()
                entree = zip.nextEntry
            }
        }

        // Without a shared-string table, every cell of type "s" comes out empty.
        val chaines = parties["xl/sharedStrings.xml"]?.let { lireChainesPartagees(it) } ?: emptyList()
        val noms = parties["xl/workbook.xml"]?.let { lireNomsDeFeuilles(it) } ?: emptyList()

        // Sheets are sorted by their numeric suffix, so sheet10 comes after sheet2. Names are
        // matched to sheets by position in workbook order, and a missing name becomes "Feuille N".
        return parties.keys
            .filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }
            .sortedBy { numeroDeFeuille(it) }
            .mapIndexed { i, chemin ->
                FeuilleBrute(noms.getOrNull(i) ?: "Feuille ${i + 1}", lireFeuille(parties.getValue(chemin), chaines))
            }
    }

    /**
     * For example, "xl/worksheets/sheet12.xml" gives 12, and a path with no digits gives 0.
     */
    private fun numeroDeFeuille(chemin: String): Int =
        Regex("sheet(\\d+)\\.xml").find(chemin)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    private fun lireChainesPartagees(octets: ByteArray): List<String> {
        val out = mutableListOf<String>()
        // Reset only at each si, so several t runs inside one si, as in rich text, are joined into
        // a single string.
        val courant = StringBuilder()
        var dansT = false
        analyser(octets, object : DefaultHandler() {
            override fun startElement(u: String?, l: String?, nom: String, a: Attributes?) {
                when (nom) {
                    "si" -> courant.setLength(0)
                    "t" -> dansT = true
                }
            }
            override fun characters(ch: CharArray, debut: Int, longueur: Int) {
                if (dansT) courant.append(ch, debut, longueur)
            }
            override fun endElement(u: String?, l: String?, nom: String) {
                when (nom) {
                    "t" -> dansT = false
                    "si" -> out.add(courant.toString())
                }
            }
        })
        return out
    }

    private fun lireNomsDeFeuilles(octets: ByteArray): List<String> {
        val out = mutableListOf<String>()
        analyser(octets, object : DefaultHandler() {
            override fun startElement(u: String?, l: String?, nom: String, a: Attributes?) {
                // Names are collected in the order their sheet elements appear.
                if (nom == "sheet" && a != null) a.getValue("name")?.let { out.add(it) }
            }
        })
        return out
    }

    private fun lireFeuille(octets: ByteArray, chaines: List<String>): List<List<String>> {
        val lignes = mutableListOf<List<String>>()
        var cellules = mutableMapOf<Int, String>()
        var colonne = 0
        var typeCellule: String? = null
        var dansValeur = false
        val valeur = StringBuilder()

        analyser(octets, object : DefaultHandler() {
            override fun startElement(u: String?, l: String?, nom: String, a: Attributes?) {
                when (nom) {
                    "row" -> {
                        cellules = mutableMapOf()
                        // Une ligne vide absente du fichier garde sa place (attribut r, numéro de ligne).
                        a?.getValue("r")?.toIntOrNull()?.let { r -> while (lignes.size < r - 1) lignes.add(emptyList()) }
                    }
                    "c" -> {
                        // The t attribute is absent for plain numbers, so the value is used
                        // exactly as written.
                        typeCellule = a?.getValue("t")
                        colonne = indiceColonne(a?.getValue("r"))
                    }
                    "v", "t" -> { dansValeur = true; valeur.setLength(0) }
                }
            }
            override fun characters(ch: CharArray, debut: Int, longueur: Int) {
                if (dansValeur) valeur.append(ch, debut, longueur)
            }
            override fun endElement(u: String?, l: String?, nom: String) {
                when (nom) {
                    "v", "t" -> if (dansValeur) {
                        val brut = valeur.toString()
                        // For type "s", the value is an index into the shared strings; an index
                        // that is not a number or is out of range gives an empty string.
                        val texte = if (typeCellule == "s") chaines.getOrNull(brut.toIntOrNull() ?: -1).orEmpty() else brut
                        // Empty text is not stored, and neither is a column of -1 (past the last
                        // column).
                        if (texte.isNotEmpty() && colonne >= 0) cellules[colonne] = texte
                        dansValeur = false
                    }
                    "row" -> {
                        // For example, cells at columns 0 and 3 give a row of four entries, with
                        // the gaps filled by "".
                        val largeur = (cellules.keys.maxOrNull() ?: -1) + 1
                        lignes.add((0 until largeur).map { cellules[it].orEmpty() })
                    }
                    else -> Unit
                }
            }
        })
        return lignes
    }

    /**
     * Only the leading letters count: "B3" gives 1 and "AA7" gives 26. A missing reference gives
     * 0, and letters beyond column 16384 give -1.
     */
    private fun indiceColonne(reference: String?): Int {
        if (reference.isNullOrBlank()) return 0
        var n = 0
        for (c in reference) {
            if (!c.isLetter()) break
            n = n * 26 + (c.uppercaseChar() - 'A' + 1)
            if (n > COLONNES_MAX) return -1
        }
        return (n - 1).coerceAtLeast(0)
    }

    private fun analyser(octets: ByteArray, handler: DefaultHandler) {
        val fabrique = SAXParserFactory.newInstance()
        // Element names are matched exactly as written, including any prefix.
        fabrique.isNamespaceAware = false
        // Refuse les DTD (anti-XXE).
        runCatching { fabrique.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        fabrique.newSAXParser().parse(ByteArrayInputStream(octets), handler)
    }
}
