/*
 * Stores per-line lists of favorite keys in a Preferences DataStore, each list kept as a JSON
 * array string under a key built from the line id and media type. Reads decode the stored string
 * on every DataStore emission, while toggle and setOrder rewrite the whole list inside an edit
 * transaction.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray

private val Context.favoritesDataStore by preferencesDataStore(name = "favorites")

class FavoritesRepository(private val context: Context) {

    // For lineId "a", media type "vod" gives "favorites_v2_a_vod".
    private fun keyFor(lineId: String, mediaType: String): Preferences.Key<String> {
        // Live favorites are stored without a media type suffix.
        return stringPreferencesKey(
            if (mediaType == "live") "favorites_v2_$lineId"
            else "favorites_v2_${lineId}_$mediaType"
        )
    }

    fun favoritesFor(lineId: String, mediaType: String = "live"): Flow<List<String>> =
        context.favoritesDataStore.data.map { prefs -> decode(prefs[keyFor(lineId, mediaType)]) }

    suspend fun toggle(lineId: String, key: String, mediaType: String = "live"): List<String> {
        // Assigned inside the edit block so the caller receives exactly the list that was written.
        var updated = emptyList<String>()
        context.favoritesDataStore.edit { prefs ->
            val k = keyFor(lineId, mediaType)
            val current = decode(prefs[k])
            // A present key is removed (first occurrence only); an absent key is appended at the
            // end.
            updated = if (current.contains(key)) current - key else current + key
            prefs[k] = encode(updated)
        }
        return updated
    }

    // Replaces the stored list wholesale, keeping the given order and any duplicates.
    suspend fun setOrder(lineId: String, favorites: List<String>, mediaType: String = "live") {
        context.favoritesDataStore.edit { prefs ->
            prefs[keyFor(lineId, mediaType)] = encode(favorites)
        }
    }

    private fun decode(raw: String?): List<String> {
        // A missing or blank value decodes to an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun encode(list: List<String>): String = JSONArray(list).toString()
}
