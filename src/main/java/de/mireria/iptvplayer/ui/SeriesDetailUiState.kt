/*
 * Sealed state of the season and episode sheet, which ends either in a list of episodes or in an
 * error message.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.SeriesEpisode

/** Zustand des Staffel-/Folgen-Sheets. */
sealed interface SeriesDetailUiState {
    data object Idle : SeriesDetailUiState
    data object Loading : SeriesDetailUiState
    data class Loaded(val episodes: List<SeriesEpisode>) : SeriesDetailUiState
    data class Error(val message: String) : SeriesDetailUiState
}
