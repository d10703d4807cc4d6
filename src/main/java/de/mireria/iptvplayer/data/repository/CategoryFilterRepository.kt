package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.categoryFilterDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "category_filters",
)

/**
 * Sorts [categories] by the position of their [name] in [order]; names missing
 * from [order] go last, keeping their relative order. An empty [order] returns
 * [categories] unchanged.
 */
fun <T> applyCategoryOrder(
    categories: List<T>,
    order: List<String>,
    name: (T) -> String,
): List<T> {
    if (order.isEmpty()) return categories
    // A name repeated in order takes its last index, because later entries overwrite earlier ones
    // in associate.
    val position = order.withIndex().associate { (index, groupName) -> groupName to index }
    // sortedBy is stable, so unknown names share Int.MAX_VALUE and keep their input order. With
    // order [B, A], input [A, C, B] becomes [B, A, C].
    return categories.sortedBy { position[name(it)] ?: Int.MAX_VALUE }
}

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
        androidx.datastore.preferences.core.stringSetPreferencesKey("cats_${lineId}_$mediaType")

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
        androidx.datastore.preferences.core.stringPreferencesKey("order_${lineId}_$mediaType")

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
