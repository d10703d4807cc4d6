package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The locally remembered play history for one media type. Entries are kept most recent first and
 * capped at [maxEntries].
 */
class WatchHistoryRepository(private val context: Context) {

    private val maxEntries = 50

    /**
     * Each media type gets its own key, so histories of different types never mix.
     */
    private fun keyFor(mediaType: String): Preferences.Key<String> = stringPreferencesKey("history_$mediaType")

    /** The remembered entries for [mediaType], newest first. Tolerates any corrupt stored value. */
    fun history(mediaType: String): Flow<List<WatchHistoryEntry>> =
        context.watchHistoryDataStore.data.map { prefs ->
            decode(prefs[keyFor(mediaType)])
        }

    /** Records a play of [id], moving it to the front and trimming to [maxEntries]. */
    suspend fun record(mediaType: String, id: String) {
        // Blank ids are never stored, matching decode, which drops them.
        if (id.isBlank()) return
        // Read, change and write happen inside one edit transaction, so concurrent records or
        // removals cannot overwrite each other's result.
        context.watchHistoryDataStore.edit { prefs ->
            val key = keyFor(mediaType)
            val remaining = decode(prefs[key]).filterNot { it.id == id }
            // The new entry goes first and any older copy of the same id was filtered out above,
            // so each id appears at most once; take() then drops the oldest beyond 50.
            prefs[key] = encode((listOf(WatchHistoryEntry(id, System.currentTimeMillis())) + remaining).take(maxEntries))
        }
    }

    /** Forgets one entry. */
    suspend fun remove(mediaType: String, id: String) {
        if (id.isBlank()) return
        context.watchHistoryDataStore.edit { prefs ->
            val key = keyFor(mediaType)
            prefs[key] = encode(decode(prefs[key]).filterNot { it.id == id })
        }
    }

    /** Forgets all remembered entries for [mediaType]. */
    suspend fun clear(mediaType: String) {
        context.watchHistoryDataStore.edit { it.remove(keyFor(mediaType)) }
    }

    /**
     * A malformed stored value degrades to an empty history.
     */
    private fun decode(raw: String?): List<WatchHistoryEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any JSON parse failure yields an empty history instead of an exception, so one bad
        // stored value never breaks the flow.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val entry = array.optJSONObject(index) ?: return@mapNotNull null
                // Entries without a usable id are skipped rather than failing the whole list; a
                // missing "at" reads as 0.
                val id = entry.optString("id").ifBlank { return@mapNotNull null }
                WatchHistoryEntry(id, entry.optLong("at"))
            }
        }.getOrDefault(emptyList())
    }

    private fun encode(entries: List<WatchHistoryEntry>): String = JSONArray().apply {
        entries.forEach { put(JSONObject().put("id", it.id).put("at", it.watchedAt)) }
    }.toString()
}
