/*
 * Models self-update steps as distinct states, each holding only what it needs: a version label,
 * progress, or file.
 */
package de.mireria.iptvplayer.ui

import java.io.File

/** State of the in-app self-update flow. */
sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data object Checking : UpdateUiState
    data object UpToDate : UpdateUiState
    data class Available(val versionLabel: String) : UpdateUiState
    data class Downloading(val progress: Float) : UpdateUiState
    data class ReadyToInstall(val file: File) : UpdateUiState
    /**
     * Holds a file just like ReadyToInstall; only the state type tells the two apart.
     */
    data class InstallStarted(val file: File) : UpdateUiState
    data class Error(val message: String) : UpdateUiState
}
