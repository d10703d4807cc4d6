package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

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
