package de.mireria.iptvplayer.data.util

import kotlin.text.Regex

/**
 * Heuristiken auf Kategorie-/Pakettitel: Erkennung von deutschen Inhalten und
 * von Inhalten, die jugendschutzrelevant sind.
 */

private val germanCategoryPattern = Regex("(?:\\bDE\\b|(?i:\\bGERMANY\\b|\\bDEUTSCHLAND\\b))")

/**
 * Word boundaries keep words like "SEXTANT" out; "PORN" has no closing boundary so forms like
 * "PORNO" match too.
 */
private val restrictedCategoryPattern = Regex(
    "(?i)(\\bXXX\\b|\\bADULT\\b|\\bEROTI[KC]\\b|\\bPORN\\w*|\\bSEX\\b|\\bFSK\\s*-?\\s*18\\b|\\+\\s*18\\b|\\bAB\\s*18\\b|18\\s*\\+|\\bHORROR\\b|\\bGRUSEL\\b)",
)

/**
 * Erkennt, ob ein Kategorie-/Paketname auf deutschen Content hindeutet.
 */
fun isGermanCategoryName(name: String): Boolean =
    germanCategoryPattern.containsMatchIn(name)

/**
 * Erkennt, ob ein Kategorie-/Paketname auf jugendschutzrelevante Inhalte hindeutet;
 * Muster decken englische und deutsche Varianten ab.
 */
fun isRestrictedCategoryName(name: String): Boolean =
    restrictedCategoryPattern.containsMatchIn(name)
