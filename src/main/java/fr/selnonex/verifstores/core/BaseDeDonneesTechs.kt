/*
 * Keeps a local SQLite table of technicians, keyed by the pair of name and device, with each one's
 * function. ajouterOuMettreAJour inserts a row, or updates the existing one when the pair is
 * already stored. recupererTous reads every row sorted by name. supprimer removes a row by its id.
 * Each method opens the database itself and closes it before returning.
 */
package fr.selnonex.verifstores.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Fichier local qui mémorise les techniciens déjà saisis, appareil par appareil. */
class BaseDeDonneesTechs(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "VerifStoresTechs.db"
        private const val DATABASE_VERSION = 1
        const val TABLE_TECHS = "techniciens"
        const val COL_ID = "id"
        const val COL_NOM = "nom"
        const val COL_APPAREIL = "appareil"
        const val COL_FONCTION = "fonction"
    }

    /**
     * The UNIQUE pair on name and device is what makes a repeated insert fail in
     * ajouterOuMettreAJour; without it, updates would become duplicate rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createTable = """
            CREATE TABLE $TABLE_TECHS (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_NOM TEXT NOT NULL,
                $COL_APPAREIL TEXT NOT NULL,
                $COL_FONCTION TEXT NOT NULL,
                UNIQUE($COL_NOM, $COL_APPAREIL)
            )
        """.trimIndent()
        db.execSQL(createTable)
    }

    /**
     * Any version change drops the table and recreates it empty, so stored technicians are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_TECHS")
        onCreate(db)
    }

    /** Ajoute un technicien, ou met à jour sa fonction si ce nom est déjà connu pour cet appareil. */
    fun ajouterOuMettreAJour(tech: TechnicienDb) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_NOM, tech.nom)
            put(COL_APPAREIL, tech.appareil)
            put(COL_FONCTION, tech.fonction)
        }
        // With CONFLICT_IGNORE, a clash on the name and device pair returns -1 instead of
        // throwing. The update then overwrites that row, so saving a known name for the same
        // device with a new function still leaves one row.
        val result = db.insertWithOnConflict(TABLE_TECHS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
        if (result == -1L) {
            db.update(
                TABLE_TECHS,
                values,
                "$COL_NOM = ? AND $COL_APPAREIL = ?",
                arrayOf(tech.nom, tech.appareil)
            )
        }
        db.close()
    }

    fun supprimer(tech: TechnicienDb) {
        val db = this.writableDatabase
        // Matches only on the row id, so tech.id must come from a row read by recupererTous.
        db.delete(TABLE_TECHS, "$COL_ID = ?", arrayOf(tech.id.toString()))
        db.close()
    }

    fun recupererTous(): List<TechnicienDb> {
        val liste = mutableListOf<TechnicienDb>()
        val db = this.readableDatabase
        // Tri par nom de technicien
        val cursor: Cursor = db.rawQuery("SELECT * FROM $TABLE_TECHS ORDER BY $COL_NOM COLLATE NOCASE ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID))
                val nom = cursor.getString(cursor.getColumnIndexOrThrow(COL_NOM))
                val appareil = cursor.getString(cursor.getColumnIndexOrThrow(COL_APPAREIL))
                val fonction = cursor.getString(cursor.getColumnIndexOrThrow(COL_FONCTION))
                liste.add(TechnicienDb(id, nom, appareil, fonction))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return liste
    }
}
