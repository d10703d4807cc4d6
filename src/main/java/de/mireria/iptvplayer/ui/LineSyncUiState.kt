package de.mireria.iptvplayer.ui

/**
 * Zustand des Zeilen-Sync.
 *
 * Idle: kein Sync in Arbeit / noch keiner gelaufen. Syncing: der Sync läuft.
 * Success: der Lauf ist abgeschlossen. Error: der Lauf schlug fehl (Grund in [Error.message]).
 */
sealed interface LineSyncUiState {
    data object Idle : LineSyncUiState
    data object Syncing : LineSyncUiState
    /**
     * Success has no payload; it only marks the run as finished, and Error carries the failure
     * text instead.
     */
    data object Success : LineSyncUiState
    data class Error(val message: String) : LineSyncUiState
}
