/*
 * Models the VOD listing as four states, with items and optional category counts only in Loaded.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.VodItem

sealed interface VodUiState {
    data object Idle : VodUiState
    data object Loading : VodUiState
    data class Error(val message: String) : VodUiState
    data class Loaded(
        val items: List<VodItem>,
        val categoryCounts: Map<String, Int> = emptyMap(),
    ) : VodUiState
}
