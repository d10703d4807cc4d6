package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Gemerkte Senderschlüssel je Linie und Gruppe, in der Reihenfolge des Anheftens.
 * Gespeichert als Zeilenliste in einem eigenen DataStore (`pinned_channels`).
 */
class PinnedChannelsRepository(
    private val context: Context,
) {
    private fun key(lineId: String, group: String) = stringPreferencesKey("pinned_${lineId}_$group")

    fun pinned(lineId: String, group: String): Flow<List<String>> =
        context.pinnedChannelsDataStore.data.map { prefs ->
            prefs[key(lineId, group)]?.split('\n')?.filter { it.isNotBlank() }.orEmpty()
        }

    /** Schlüssel anheften/loslösen (ans Ende angehängt). */
    suspend fun toggle(
        lineId: String,
        group: String,
        channelKey: String,
    ) {
        context.pinnedChannelsDataStore.edit { prefs ->
            val prefKey = key(lineId, group)
            val current = prefs[prefKey]?.split('\n')?.filter { it.isNotBlank() }.orEmpty()
            val updated = if (channelKey in current) current - channelKey else current + channelKey
            prefs[prefKey] = updated.joinToString("\n")
        }
    }

    /** Leert die gemerkten Sender einer Linie und Gruppe. */
    suspend fun clear(
        lineId: String,
        group: String,
    ) {
        context.pinnedChannelsDataStore.edit { prefs -> prefs.remove(key(lineId, group)) }
    }
}
