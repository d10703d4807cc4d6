package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.State
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.LineConnectUiState
import kotlinx.coroutines.delay

/** Setzt einen abgelehnten Verbindungsversuch nach sechs Sekunden zurück. */
suspend fun resetDeniedLineConnect(
    viewModel: AppViewModel,
    connectState: State<LineConnectUiState>,
) {
    // The state is read only once, so the reset runs after six seconds even if it changed
    // meanwhile.
    if (connectState.value is LineConnectUiState.Denied) {
        delay(6000)
        viewModel.resetLineConnectState()
    }
}
