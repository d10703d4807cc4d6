package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

/** Which episode-intro skip marker was last learned per series, in milliseconds. */
class IntroSkipRepository(private val context: Context) {

    /**
     * The flag lives in the same store, and its name lacks the "intro_" prefix, so the purge never
     * removes it.
     */
    private val PURGED_KEY = booleanPreferencesKey("purged_v2")

    suspend fun load(seriesId: String): Long? {
        if (seriesId.isBlank()) return null
        var marker: Long? = null
        context.introSkipDataStore.edit { prefs ->
            purgeOldRuleOnce(prefs)
            // A missing key reads as 0, which falls below the minimum and yields null.
            marker = (prefs[keyFor(seriesId)] ?: 0L).takeIf { it >= MINIMUM_MS }
        }
        return marker
    }

    // Called from load() inside the same edit transaction as the read, so the purge is
    // committed before any stored marker can be returned
    private fun purgeOldRuleOnce(prefs: MutablePreferences) {
        if (prefs[PURGED_KEY] == true) return
        // These keys name what the user is watching, so they are removed entirely, not zeroed
        prefs.asMap().keys.filter { it.name.startsWith("intro_") }.forEach { prefs -= it }
        prefs[PURGED_KEY] = true
    }

    suspend fun save(seriesId: String, endMs: Long) {
        if (seriesId.isBlank()) return
        // Markers below the minimum or beyond the learnable window are not stored
        if (endMs !in MINIMUM_MS..WINDOW_MS) return
        context.introSkipDataStore.edit { prefs -> prefs[keyFor(seriesId)] = endMs }
    }

    suspend fun clear(seriesId: String) {
        if (seriesId.isBlank()) return
        context.introSkipDataStore.edit { prefs -> prefs.remove(keyFor(seriesId)) }
    }

    /**
     * Every marker key carries the "intro_" prefix that the one-time purge matches.
     */
    private fun keyFor(seriesId: String) = longPreferencesKey("intro_$seriesId")

    companion object {
        /** Shorter markers are treated as noise. */
        const val MINIMUM_MS = 15_000L

        /** Ceiling for a skip jump, kept separate from [MAX_START_MS]. */
        const val MAX_JUMP_MS = 180_000L

        const val MAX_START_MS = 300_000L

        /** Upper bound on the learnable window, and on a saved marker. */
        const val WINDOW_MS = 10L * 60_000

        /** Share of the running time the learnable window may cover; the smaller of this and [WINDOW_MS] rules */
        const val MAX_FRACTION = 0.25

        /** What the learner may devour, given the title's running time (0 == unknown) */
        fun learnableWindowMs(durationMs: Long): Long =
            if (durationMs > 0) minOf(WINDOW_MS, (durationMs * MAX_FRACTION).toLong()) else WINDOW_MS
    }
}
