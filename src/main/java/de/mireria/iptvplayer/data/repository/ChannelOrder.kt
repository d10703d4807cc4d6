/*
 * Declares the DataStore that holds channel orders, plus a helper that reorders channels in two
 * passes.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Both reads and writes in the repository go through this store.
 */
internal val Context.channelOrderDataStore by preferencesDataStore("channel_order")

/**
 * Reorder channels: saved group order first, then the pinned channels applied on top of it.
 */
fun <T> applyGroupOrder(
    channels: List<T>,
    order: List<String>,
    pinned: List<String>,
    key: (T) -> String
): List<T> {
    val byOrder = applyPinned(channels, order, key)
    return applyPinned(byOrder, pinned, key)
}
