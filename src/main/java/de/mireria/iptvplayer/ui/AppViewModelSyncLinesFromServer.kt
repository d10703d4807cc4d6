package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.net.LineServerFetcher

internal suspend fun AppViewModel.syncLinesFromServer() {
    // Syncing is set before the fetch so the UI shows progress even if the fetch fails at once.
    _lineSyncState.value = LineSyncUiState.Syncing
    try {
        val serverLines = LineServerFetcher.fetchLines()
        repository.syncFromServer(serverLines)
        _lineSyncState.value = LineSyncUiState.Success
    } catch (e: Exception) {
        // Any Exception, including a failure inside syncFromServer after a successful fetch, ends
        // in Error; a null message falls back to the fixed text.
        _lineSyncState.value = LineSyncUiState.Error(e.message ?: "Update-Server nicht erreichbar")
    }
}
