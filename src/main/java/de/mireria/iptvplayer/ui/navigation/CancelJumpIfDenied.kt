package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.mireria.iptvplayer.ui.LineConnectUiState

/**
 * Bei verweigerter Verbindung wird der laufende Sprung in den Player abgebrochen.
 */
internal suspend fun cancelJumpIfDenied(
    connectState: State<LineConnectUiState>,
    sprungLaeuft: MutableState<Boolean>,
    sprungKanal: MutableState<String?>,
) {
    // Only a denied connection cancels the jump; any other state leaves it pending.
    if (connectState.value is LineConnectUiState.Denied) {
        sprungLaeuft.value = false
        sprungKanal.value = null
    }
}
