/*
 * Declares an enum with exactly two access levels, TOUS and RESPONSABLE.
 */
package fr.selnonex.verifstores.core

enum class AccesGamer { TOUS, RESPONSABLE }
