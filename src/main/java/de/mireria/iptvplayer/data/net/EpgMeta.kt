/*
 * Builds German display text from a description's metadata: a line of genres, country and year,
 * and an optional star rating.
 */
package de.mireria.iptvplayer.data.net

import java.util.Locale

/** Zusatzangaben zu einer Beschreibung. */
data class EpgMeta(
    val jahr: Int?,
    val genres: List<String>,
    val land: String?,
    val bewertung: Double?,
    val stimmen: Int,
    val bild: String?,
    val poster: String?
) {
    /** Die Informationszeile, etwa `Drama, Thriller  ·  Deutschland  ·  2008`. */
    val zeile: String
        get() {
            val genre = genres.take(2).joinToString(", ").ifBlank { null }
            val laendername = land?.let {
                Locale("", it).getDisplayCountry(Locale.GERMAN).ifBlank { it }
            }
            // Missing parts drop out along with their separator, e.g. genres [Drama], no country
            // and year 2008 give "Drama  ·  2008".
            val teile = listOfNotNull(genre, laendername, jahr?.toString())
            return teile.joinToString("  ·  ")
        }

    /** Die Bewertung als Sternzeile, etwa `★ 7,5 / 10 (1.234)`. */
    val sterne: String?
        get() {
            val b = bewertung ?: return null
            val zahl = String.format(Locale.GERMANY, "%.1f", b)
            // Votes are grouped with German separators, so 1234 becomes " (1.234)"; zero or fewer
            // votes omit the bracket.
            val stimmenAngabe = if (stimmen > 0) " (${String.format(Locale.GERMANY, "%,d", stimmen)})" else ""
            return "★ $zahl / 10$stimmenAngabe"
        }

}
