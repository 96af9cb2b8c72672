/*
 * Lists eight shortcut actions, each with a French label and a one-line detail; values() and
 * ordinal follow declaration order, so reordering entries changes any order derived from them.
 */
package fr.selnonex.verifstores.ui

enum class Raccourci(
    val libelle: String,
    val detail: String,
) {
    CHOISIR_FICHIER("Ouvrir un fichier", "Excel, LibreOffice ou CSV"),
    SANS_FICHIER("Commencer sans fichier", "tout se saisit sur place"),
    EXPORTER("Exporter le tableau", "avec les relevés du terrain"),
    OUBLIER("Oublier ce document", "les relevés sont gardés"),
    ENVOYER("Envoyer à un collègue", "message, mail, Bluetooth"),
    RECEVOIR("Recevoir un fichier", "d'un collègue"),
    TERRAIN("Aller à la tournée", "l'écran de saisie"),
    HISTORIQUE("Historique du terrain", "voir le temps passé"),
}
