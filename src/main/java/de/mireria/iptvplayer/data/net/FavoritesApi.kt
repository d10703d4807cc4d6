package de.mireria.iptvplayer.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Favoriten je Medienart; der Abgleich mit dem Server ist in dieser Fassung aus.
 */
object FavoritesApi {
    /** Holt die Zeilen-Favoriten einer Medienart; wirft derzeit immer IOException. */
    suspend fun fetch(lineId: String, mediaType: String = "live"): List<String> = withContext(Dispatchers.IO) {
        // Callers must handle this IOException; a successful result is never returned.
        throw IOException("Favoriten-Abgleich ist in dieser Fassung aus")
    }

    /** Schreibt die Zeilen-Favoriten einer Medienart zurück; derzeit ohne Wirkung. */
    suspend fun push(lineId: String, favorites: List<String>, mediaType: String = "live") = withContext(Dispatchers.IO) {}

    /** Query-String für den Medientyp; "live" bleibt ohne Parameter. */
    private fun typeQuery(mediaType: String): String =
        if (mediaType == "live") "" else "?type=$mediaType"
}
