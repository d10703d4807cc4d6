package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Per-line, per-media-type category selection, persisted via DataStore as a `Set<String>` keyed off
 * a per-line+type tag so each line gets its own selection set.
 */
class CategoryFilterRepository(private val context: Context) {

    /**
     * Line id and media type are joined with '_', so ids containing underscores can map two
     * different pairs onto the same key.
     */
    private fun key(lineId: String, mediaType: String) =
        androidx.datastore.preferences.core.stringSetKey("cats_${lineId}_$mediaType")

    fun selectedCategories(lineId: String, mediaType: String): Flow<Set<String>> =
        context.categoryFilterDataStore.data.map { prefs ->
            prefs[key(lineId, mediaType)] ?: emptySet()
        }

    suspend fun toggle(lineId: String, mediaType: String, category: String) {
        context.categoryFilterDataStore.edit { prefs ->
            val k = key(lineId, mediaType)
            val current = prefs[k] ?: emptySet()
            // Runs inside edit, so the read and write are one atomic transaction; two quick
            // toggles of the same category cancel out instead of losing an update.
            prefs[k] = if (category in current) current - category else current + category
        }
    }

    /**
     * Removing the key makes selectedCategories emit an empty set again, the same as never having
     * selected anything.
     */
    suspend fun clear(lineId: String, mediaType: String) {
        context.categoryFilterDataStore.edit { prefs ->
            prefs.remove(key(lineId, mediaType))
        }
    }

    /**
     * Replace the entire selection set in one go.
     */
    suspend fun setSelected(lineId: String, mediaType: String, categories: Set<String>) {
        context.categoryFilterDataStore.edit { prefs ->
            prefs[key(lineId, mediaType)] = categories
        }
    }

    private fun orderKey(lineId: String, mediaType: String) =
        androidx.datastore.preferences.core.stringKey("order_${lineId}_$mediaType")

    /**
     * User-defined display order for categories on a given line + media type. Stored as a single
     * newline-joined string under one preference key; blank entries are dropped and a missing
     * value yields an empty list.
     */
    fun categoryOrder(lineId: String, mediaType: String): Flow<List<String>> =
        context.categoryFilterDataStore.data.map { prefs ->
            prefs[orderKey(lineId, mediaType)]?.split('\n')?.filter { it.isNotBlank() }.orEmpty()
        }

    /**
     * Joining with '\n' means a category name containing a newline is split into separate entries
     * on read, and blank names are dropped by categoryOrder, so an empty order list reads back as
     * empty.
     */
    suspend fun setCategoryOrder(lineId: String, mediaType: String, order: List<String>) {
        context.categoryFilterDataStore.edit { prefs ->
            prefs[orderKey(lineId, mediaType)] = order.joinToString("\n")
        }
    }

    suspend fun clearCategoryOrder(lineId: String, mediaType: String) {
        context.categoryFilterDataStore.edit { prefs ->
            prefs.remove(orderKey(lineId, mediaType))
        }
    }
}
