package fr.selnonex.verifstores.core

import fr.selnonex.verifstores.core.XlsxLecteur.FeuilleBrute
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Lecteur « passe-partout » : accepte un .XLSX, un .ODS ou un fichier texte tabulaire (CSV, TXT)
 * pour que l'utilisateur n'ait pas à se casser la tête sur le format.
 * Sort la même structure que [XlsxLecteur] (suite de feuilles, lignes, cellules en clair).
 *
 * Le format est détecté d'après les octets et non d'après l'extension du fichier.
 */
object LecteurTableur {

    fun lire(octets: ByteArray): List<FeuilleBrute> {
        return when {
            // Any content starting with "PK" takes the archive path; everything else is decoded as
            // UTF-8 text, whatever the file name.
            estArchiveZip(octets) -> lireArchive(octets)
            else -> listOf(lireTexte(String(octets, Charsets.UTF_8)))  // CSV, TXT…
        }
    }

    /** Les octets d'un ZIP commencent par « PK » : c'est un classeur xlsx ou ods. */
    private fun estArchiveZip(octets: ByteArray): Boolean =
        octets.size > 4 && octets[0] == 'P'.code.toByte() && octets[1] == 'K'.code.toByte()

    private fun lireArchive(octets: ByteArray): List<FeuilleBrute> {
        // Stays null for an .xlsx, which has no content.xml entry; the whole byte array is then
        // read again from the start by XlsxLecteur.
        var contenuOds: ByteArray? = null
        ZipInputStream(octets.inputStream()).use { zip ->
            var e = zip.nextEntry
            while (e != null) {
                // readBytes reads only the current entry; if several entries share this name, the
                // last one wins.
                if (e.name == "content.xml") contenuOds = zip.readBytes()
                zip.closeEntry(); e = zip.nextEntry
            }
        }
        // .ods → contenu OpenDocument ; sinon on suppose un .xlsx (classeur Open XML).
        return contenuOds?.let { lireOds(it) } ?: XlsxLecteur.lire(octets.inputStream())
    }

    // --- CSV / TXT -----------------------------------------------------------------------------

    /** Lit un fichier texte tabulaire : détecte le séparateur (; , tabulation) et gère les guillemets. */
    fun lireTexte(texte: String): FeuilleBrute {
        // CRLF is replaced before a lone CR, otherwise each CRLF would become two line breaks.
        // Blank lines at the end are dropped; the others keep their place, for the line numbers.
        val lignes = texte.replace("\r\n", "\n").replace('\r', '\n').split('\n')
            .dropLastWhile { it.isBlank() }
        if (lignes.isEmpty()) return FeuilleBrute("Fichier", emptyList())
        // Picks the separator seen most often in the first 20 lines; maxBy keeps the first on a
        // tie, so ';' wins ties, including a file with none of the three.
        val separateur = listOf(';', '\t', ',').maxBy { sep -> lignes.take(20).sumOf { l -> l.count { it == sep } } }
        return FeuilleBrute("Fichier", lignes.map { decouper(it, separateur) })
    }

    private fun decouper(ligne: String, separateur: Char): List<String> {
        val champs = mutableListOf<String>()
        val courant = StringBuilder()
        var entreGuillemets = false
        var i = 0
        while (i < ligne.length) {
            val c = ligne[i]
            when {
                // Inside quotes, a doubled quote yields one literal quote and the second one is
                // skipped.
                c == '"' && entreGuillemets && ligne.getOrNull(i + 1) == '"' -> { courant.append('"'); i++ }
                c == '"' -> entreGuillemets = !entreGuillemets
                // Fields are trimmed, so spaces at the edges are lost even when they were inside
                // quotes.
                c == separateur && !entreGuillemets -> { champs.add(courant.toString().trim()); courant.setLength(0) }
                else -> courant.append(c)
            }
            i++
        }
        // The last field is always added: "a;b;" gives three fields, the last one empty.
        champs.add(courant.toString().trim())
        if (champs.isNotEmpty()) champs[0] = champs[0].removePrefix("\uFEFF") // BOM sur 1re cellule
        return champs
    }

    // --- OpenDocument --------------------------------------------------------------------------

    /**
     * Lit le content.xml d'un .ods : feuilles (table:table), lignes (table:table-row) et cellules
     * (table:table-cell, répétées via table:number-columns-repeated). La valeur affichée par la
     * cellule (text:p) est reprise telle quelle.
     */
    private fun lireOds(contenu: ByteArray): List<FeuilleBrute> {
        val feuilles = mutableListOf<FeuilleBrute>()
        var nom = ""
        var lignes = mutableListOf<List<String>>()
        var cellules = mutableListOf<String>()
        val valeur = StringBuilder()
        var dansTexte = false
        var repetitionCellule = 1
        var repetitionLigne = 1

        val fabrique = SAXParserFactory.newInstance().apply {
            // Without namespace handling, elements are matched by their literal prefixed names,
            // such as table:table.
            isNamespaceAware = false
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        fabrique.newSAXParser().parse(
            contenu.inputStream(),
            object : DefaultHandler() {
                override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
                    when (qName) {
                        "table:table" -> {
                            nom = attributes?.getValue("table:name").orEmpty()
                            lignes = mutableListOf()
                        }
                        "table:table-row" -> {
                            cellules = mutableListOf()
                            // « number-rows-repeated » = la ligne vaut pour N lignes identiques ; plafonné à 2.
                            repetitionLigne = attributes?.getValue("table:number-rows-repeated")?.toIntOrNull()?.coerceAtMost(2) ?: 1
                        }
                        "table:table-cell", "table:covered-table-cell" -> {
                            // Capped at 64 so a long run of repeated cells stays bounded.
                            repetitionCellule = attributes?.getValue("table:number-columns-repeated")?.toIntOrNull()?.coerceAtMost(64) ?: 1
                            valeur.setLength(0)
                        }
                        "text:p" -> dansTexte = true
                    }
                }
                override fun characters(ch: CharArray, start: Int, length: Int) {
                    if (dansTexte) valeur.append(ch, start, length)
                }
                override fun endElement(uri: String?, localName: String?, qName: String) {
                    when (qName) {
                        "text:p" -> dansTexte = false
                        "table:table-cell", "table:covered-table-cell" -> {
                            // Text from several text:p paragraphs in one cell is joined with no
                            // separator.
                            repeat(repetitionCellule) { cellules.add(valeur.toString().trim()) }
                            valeur.setLength(0)
                        }
                        "table:table-row" -> {
                            // On ignore les cellules vides de fin.
                            val ligne = cellules.dropLastWhile { it.isEmpty() }
                            repeat(repetitionLigne) { lignes.add(ligne) }
                        }
                        "table:table" -> feuilles.add(FeuilleBrute(nom, lignes.toList()))
                    }
                }
            }
        )
        return feuilles
    }
}
