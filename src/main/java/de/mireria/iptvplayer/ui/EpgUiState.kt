/*
 * Sealed state of the programme guide (EPG), so a when over it must cover all four cases.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore

/** Zustand der Programmvorschau (EPG). */
sealed interface EpgUiState {
    data object Idle : EpgUiState
    data object Loading : EpgUiState
    /**
     * Holds programme lists keyed by a channel string, with the descriptions kept apart in their
     * own store.
     */
    data class Loaded(
        val byChannel: Map<String, List<EpgProgram>>,
        val beschreibungen: EpgDescriptionStore,
    ) : EpgUiState
    data class Error(val message: String) : EpgUiState
}
