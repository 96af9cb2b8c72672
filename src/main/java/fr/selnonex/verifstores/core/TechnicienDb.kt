/*
 * Data record holding a numeric id, name, appareil and fonction text; id defaults to 0.
 */
package fr.selnonex.verifstores.core

data class TechnicienDb(
    val id: Long = 0,
    val nom: String,
    val appareil: String,
    val fonction: String,
)
