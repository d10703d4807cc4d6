/*
 * Models the series listing as four states, with items only in Loaded.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.SeriesItem

sealed interface SeriesUiState {
    data object Idle : SeriesUiState
    data object Loading : SeriesUiState
    data class Error(val message: String) : SeriesUiState
    /**
     * Category counts default to an empty map when omitted.
     */
    data class Loaded(
        val items: List<SeriesItem>,
        val categoryCounts: Map<String, Int> = emptyMap(),
    ) : SeriesUiState
}
