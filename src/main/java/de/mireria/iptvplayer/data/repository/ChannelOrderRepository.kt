/*
 * Keeps, for each line and group, an ordered list of channel keys in a preferences DataStore as
 * one newline-joined string, and reads it back as a Flow that splits it again. set writes one
 * group and setAll writes many groups in a single edit; in both, an empty list deletes the entry
 * instead of storing it.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists each line's channel order per group as an ordered list of channel keys.
 */
class ChannelOrderRepository(private val context: Context) {
    /**
     * For example, lineId "7" and group "News" give the key order_7_News.
     */
    private fun key(lineId: String, group: String) =
        stringPreferencesKey("order_${lineId}_$group")

    /** Ordered channel keys for a group. Empty when no order is saved. */
    fun order(lineId: String, group: String): Flow<List<String>> =
        context.channelOrderDataStore.data.map { it[key(lineId, group)].decode() }

    suspend fun set(lineId: String, group: String, order: List<String>) {
        context.channelOrderDataStore.edit { prefs ->
            if (order.isEmpty()) prefs.remove(key(lineId, group))
            else prefs[key(lineId, group)] = order.joinToString("\n")
        }
    }

    /** Batch-persist orders for many (group → channel keys) in a single datastore write. */
    suspend fun setAll(lineId: String, orders: Map<String, List<String>>) {
        // Returning early means an empty map never starts a DataStore edit.
        if (orders.isEmpty()) return
        context.channelOrderDataStore.edit { prefs ->
            for ((group, order) in orders) {
                if (order.isEmpty()) prefs.remove(key(lineId, group))
                else prefs[key(lineId, group)] = order.joinToString("\n")
            }
        }
    }

    /**
     * A missing entry decodes to an empty list, and blank pieces are dropped, so "a\n\nb" decodes
     * to [a, b].
     */
    private fun String?.decode(): List<String> =
        this?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
}
