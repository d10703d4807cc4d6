package de.mireria.iptvplayer.data.repository

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Stores which movies and episodes the user has watched.
 *
 * Keys
 * ----
 * - Movies    : "vod_{vodId}"
 * - Episodes  : "ep_{seriesId}_S{season}E{episodeNumber}"
 *
 * The flag persists across sessions so it survives app restarts.
 */
class WatchedRepository(private val context: Context) {

    companion object {
        /** Fraction of total duration after which an item counts as watched. */
        const val WATCHED_FRACTION = 0.97

        /**
         * All watched keys share one string-set entry; movie and episode keys are told apart only
         * by their prefixes.
         */
        private val KEY = stringSetPreferencesKey("watched")

        fun movieKey(vodId: String) = "vod_$vodId"

        fun episodeKey(seriesId: String, season: Int, episodeNumber: Int) =
            "ep_${seriesId}_S${season}E${episodeNumber}"

        /** Extracts the series ID from an episode key, or null for non-episode keys. */
        fun seriesIdOfEpisodeKey(key: String): String? {
            if (!key.startsWith("ep_")) return null
            val withoutPrefix = key.removePrefix("ep_")
            // substringBeforeLast splits at the last "_S", so a series ID that itself contains
            // "_S" stays whole: "ep_a_Sb_S2E5" gives "a_Sb". With no "_S" at all the empty default
            // is returned.
            val seriesId = withoutPrefix.substringBeforeLast("_S", "")
            // Blank results, such as "ep__S1E2" or a key with no "_S", yield null rather than an
            // empty series ID.
            return seriesId.ifBlank { null }
        }
    }

    /** Flow of all watched keys. */
    val watched: Flow<Set<String>> = context.watchedDataStore.data
        .map { prefs -> prefs[KEY] ?: emptySet() }

    suspend fun mark(key: String) {
        // Blank keys are ignored so they are never stored.
        if (key.isBlank()) return
        // The read-modify-write runs inside edit, so concurrent mark and unmark calls do not lose
        // each other's updates.
        context.watchedDataStore.edit { prefs ->
            prefs[KEY] = (prefs[KEY] ?: emptySet()) + key
        }
    }

    suspend fun unmark(key: String) {
        if (key.isBlank()) return
        context.watchedDataStore.edit { prefs ->
            prefs[KEY] = (prefs[KEY] ?: emptySet()) - key
        }
    }
}
