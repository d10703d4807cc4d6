package de.mireria.iptvplayer.data.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Senderreihenfolge je Gruppe; der Abgleich mit dem Server ist in dieser Fassung aus, wie bei
 * [FavoritesApi].
 */
object ChannelOrderApi {
    /** Schreibt die Reihenfolge einer Gruppe zurück; derzeit ohne Wirkung. */
    suspend fun push(lineId: String, group: String, order: List<String>) = withContext(Dispatchers.IO) {}
}
