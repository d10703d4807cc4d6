package de.mireria.iptvplayer.ui

/**
 * Zustand des Verbinden-Vorgangs.
 *
 * Idle: kein Verbinden in Arbeit. Connecting: das Verbinden läuft. Denied: das
 * Verbinden wurde abgewiesen (Grund in [message]).
 */
sealed interface LineConnectUiState {
    data object Idle : LineConnectUiState
    data object Connecting : LineConnectUiState
    /**
     * Unlike the other states, Denied carries a reason, so the UI can show why connecting was
     * refused.
     */
    data class Denied(val message: String) : LineConnectUiState
}
