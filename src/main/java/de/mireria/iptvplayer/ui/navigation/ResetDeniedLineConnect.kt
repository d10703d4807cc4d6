/*
 * Resets a denied line connect state in the view model six seconds after it is seen.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.LineConnectUiState
import kotlinx.coroutines.delay

internal suspend fun resetDeniedLineConnect(
    viewModel: AppViewModel,
    connectState: State<LineConnectUiState>,
    autoConnectDenied: MutableState<Boolean>,
) {
    if (connectState.value is LineConnectUiState.Denied) {
        // Set before the wait, and never set back to false here, so the caller keeps knowing auto
        // connect was denied.
        autoConnectDenied.value = true
        delay(6000L)
        viewModel.resetLineConnectState()
    }
}

/** Setzt einen abgelehnten Verbindungsversuch nach sechs Sekunden zurück. */
suspend fun resetDeniedLineConnect(
    viewModel: AppViewModel,
    connectState: State<LineConnectUiState>,
) {
    // Works like the internal variant but without the denied flag; any other state returns at
    // once.
    if (connectState.value is LineConnectUiState.Denied) {
        delay(6000)
        viewModel.resetLineConnectState()
    }
}
