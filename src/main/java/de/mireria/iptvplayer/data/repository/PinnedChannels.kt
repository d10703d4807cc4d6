package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Eigene DataStore-Datei für angeheftete Sender.
internal val Context.pinnedChannelsDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinned_channels")

/**
 * Stellt gemerkte Sender voran, in der Reihenfolge [pinned], der Rest bleibt in Lieferreihenfolge.
 */
fun <T> applyPinned(
    channels: List<T>,
    pinned: List<String>,
    key: (T) -> String,
): List<T> {
    if (pinned.isEmpty()) return channels
    val rank = pinned.withIndex().associate { (i, k) -> k to i }
    return channels.sortedWith(compareBy { rank[key(it)] ?: Int.MAX_VALUE })
}
