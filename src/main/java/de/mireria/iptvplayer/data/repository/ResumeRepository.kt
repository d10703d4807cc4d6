package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import java.security.MessageDigest

/**
 * Persists playback positions of streams so they can be continued later.
 * The position is keyed by a hash of the stream URL.
 */
class ResumeRepository(private val context: Context) {

    /** Position below which a resume point is not stored. */
    private val minimumPositionMs = 30_000L

    /** Fraction of the duration after which a stream counts as watched. */
    private val watchedFraction = WatchedRepository.WATCHED_FRACTION

    private fun keyFor(streamUrl: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(streamUrl.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, or 64 hex characters; only the first 32 characters (16 bytes)
        // form the key.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** Stores the current position, or clears the entry once the stream is watched. */
    suspend fun save(streamUrl: String, positionMs: Long, durationMs: Long) {
        if (streamUrl.isBlank()) return
        val key = keyFor(streamUrl)
        // A duration of zero or less never counts as watched. With 100_000 ms, watched starts at
        // 97_000 ms.
        val watched = durationMs > 0 && positionMs >= durationMs * watchedFraction
        // Both entries change inside one edit, so position and duration are always written or
        // removed together.
        context.resumeDataStore.edit { prefs ->
            if (positionMs < minimumPositionMs || watched) {
                prefs.remove(longPreferencesKey("pos_$key"))
                prefs.remove(longPreferencesKey("dur_$key"))
            } else {
                prefs[longPreferencesKey("pos_$key")] = positionMs
                prefs[longPreferencesKey("dur_$key")] = durationMs
            }
        }
    }

    /** Loads a resume point; returns `null` when nothing is stored or the position is below the minimum. */
    suspend fun load(streamUrl: String): ResumePoint? {
        if (streamUrl.isBlank()) return null
        val key = keyFor(streamUrl)
        var point: ResumePoint? = null
        context.resumeDataStore.edit { prefs ->
            val pos = prefs[longPreferencesKey("pos_$key")] ?: 0L
            // The duration may be 0 when it was stored as unknown.
            val dur = prefs[longPreferencesKey("dur_$key")] ?: 0L
            if (pos >= minimumPositionMs) {
                point = ResumePoint(pos, dur)
            }
        }
        return point
    }

    /** Removes the resume point of a stream. */
    suspend fun clear(streamUrl: String) {
        val key = keyFor(streamUrl)
        context.resumeDataStore.edit { prefs ->
            prefs.remove(longPreferencesKey("pos_$key"))
            prefs.remove(longPreferencesKey("dur_$key"))
        }
    }
}
