package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UiSettingsRepositorySortModeCollector(
    private val collector: FlowCollector<String?>,
    private val repository: UiSettingsRepository,
    private val mediaType: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key is rebuilt from mediaType on every emission; a missing entry passes through as
        // null rather than a default.
        collector.emit(value[repository.sortModeKey(mediaType)])
    }
}
