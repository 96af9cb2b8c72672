package fr.selnonex.verifstores.core

/**
 * Un paquet d'échange en texte JSON, et la lecture de n'importe quel texte JSON.
 * Aucune bibliothèque : le format est petit et se lit à la main.
 */
object PaquetJson {

    /** Le texte n'est pas un paquet (ou pas du JSON). */
    class FormatInvalide(message: String) : Exception(message)

    fun ecrire(p: PaquetEchange): String = json(
        mapOf(
            "version" to p.version,
            "auteur" to technicien(p.auteur),
            "chantier" to p.chantier,
            "cree" to p.cree,
            "releves" to p.releves.map { r ->
                mapOf(
                    "numeroStore" to r.numeroStore, "etat" to r.etat.name, "type" to r.type.name,
                    "terrasse" to r.terrasse, "commentaire" to r.commentaire, "photos" to r.photos,
                    "technicien" to technicien(r.technicien), "horodatage" to r.horodatage,
                )
            },
            "affectations" to p.affectations.map { a ->
                mapOf("technicien" to technicien(a.technicien), "etage" to a.etage, "bloc" to a.bloc, "parite" to a.parite.name)
            },
        ),
    )

    @Throws(FormatInvalide::class)
    fun lire(texte: String): PaquetEchange {
        val racine = lireJsonBrut(texte) as? Map<*, *> ?: throw FormatInvalide("Ce texte n'est pas un paquet de relevés.")
        return try {
            PaquetEchange(
                version = (racine["version"] as? Number)?.toInt() ?: 1,
                auteur = technicien(racine["auteur"]),
                chantier = racine["chantier"] as? String ?: "",
                cree = (racine["cree"] as Number).toLong(),
                releves = (racine["releves"] as List<*>).map { brut ->
                    val r = brut as Map<*, *>
                    Releve(
                        numeroStore = r["numeroStore"] as String,
                        etat = EtatStore.valueOf(r["etat"] as String),
                        type = TypeStore.valueOf(r["type"] as String),
                        terrasse = r["terrasse"] as Boolean?,
                        commentaire = r["commentaire"] as? String ?: "",
                        photos = (r["photos"] as? List<*>).orEmpty().map { it.toString() },
                        technicien = technicien(r["technicien"]),
                        horodatage = (r["horodatage"] as Number).toLong(),
                    )
                },
                affectations = (racine["affectations"] as? List<*>).orEmpty().map { brut ->
                    val a = brut as Map<*, *>
                    Affectation(technicien(a["technicien"]), a["etage"] as String, a["bloc"] as String, Parite.valueOf(a["parite"] as String))
                },
            )
        } catch (e: FormatInvalide) {
            throw e
        } catch (e: Exception) {
            throw FormatInvalide("Ce texte n'est pas un paquet de relevés.")
        }
    }

    private fun technicien(t: Technicien) = mapOf("nom" to t.nom, "appareil" to t.appareil)

    private fun technicien(brut: Any?): Technicien {
        val m = brut as Map<*, *>
        return Technicien(m["nom"] as String, m["appareil"] as String)
    }

    private fun json(v: Any?): String = when (v) {
        null -> "null"
        is String -> DialogueIa.txt(v)
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { (k, x) -> json(k.toString()) + ":" + json(x) }
        is List<*> -> v.joinToString(",", "[", "]") { json(it) }
        else -> v.toString()
    }

    /** Lit un texte JSON en Map, List, String, Long ou Double, Boolean et null. */
    @Throws(FormatInvalide::class)
    fun lireJsonBrut(texte: String): Any? {
        val l = Lecture(texte)
        val v = l.valeur()
        l.blancs()
        if (l.i != texte.length) l.erreur()
        return v
    }

    private class Lecture(val t: String) {
        var i = 0

        fun erreur(): Nothing = throw FormatInvalide("JSON illisible à la position $i.")

        fun blancs() {
            while (i < t.length && t[i].isWhitespace()) i++
        }

        fun attendre(c: Char) {
            blancs()
            if (i >= t.length || t[i] != c) erreur()
            i++
        }

        fun mot(m: String, v: Any?): Any? {
            if (!t.startsWith(m, i)) erreur()
            i += m.length
            return v
        }

        fun valeur(): Any? {
            blancs()
            if (i >= t.length) erreur()
            return when (t[i]) {
                '{' -> objet()
                '[' -> liste()
                '"' -> chaine()
                't' -> mot("true", true)
                'f' -> mot("false", false)
                'n' -> mot("null", null)
                else -> nombre()
            }
        }

        fun objet(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            attendre('{')
            blancs()
            if (t.getOrNull(i) == '}') { i++; return m }
            while (true) {
                blancs()
                val cle = chaine()
                attendre(':')
                m[cle] = valeur()
                blancs()
                if (t.getOrNull(i) == ',') i++ else break
            }
            attendre('}')
            return m
        }

        fun liste(): List<Any?> {
            val l = ArrayList<Any?>()
            attendre('[')
            blancs()
            if (t.getOrNull(i) == ']') { i++; return l }
            while (true) {
                l.add(valeur())
                blancs()
                if (t.getOrNull(i) == ',') i++ else break
            }
            attendre(']')
            return l
        }

        fun chaine(): String {
            if (t.getOrNull(i) != '"') erreur()
            i++
            val s = StringBuilder()
            while (true) {
                val c = t.getOrNull(i++) ?: erreur()
                when (c) {
                    '"' -> return s.toString()
                    '\\' -> when (t.getOrNull(i++)) {
                        '"' -> s.append('"')
                        '\\' -> s.append('\\')
                        '/' -> s.append('/')
                        'b' -> s.append('\b')
                        'f' -> s.append('\u000C')
                        'n' -> s.append('\n')
                        'r' -> s.append('\r')
                        't' -> s.append('\t')
                        'u' -> {
                            if (i + 4 > t.length) erreur()
                            s.append(t.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: erreur())
                            i += 4
                        }
                        else -> erreur()
                    }
                    else -> s.append(c)
                }
            }
        }

        fun nombre(): Any {
            val debut = i
            while (i < t.length && (t[i].isDigit() || t[i] in "+-.eE")) i++
            val brut = t.substring(debut, i)
            return brut.toLongOrNull() ?: brut.toDoubleOrNull() ?: erreur()
        }
    }
}
