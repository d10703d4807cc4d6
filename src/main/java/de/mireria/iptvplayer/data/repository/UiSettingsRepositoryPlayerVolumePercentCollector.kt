package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UiSettingsRepositoryPlayerVolumePercentCollector(
    private val collector: FlowCollector<Int>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset volume defaults to 100; stored values are passed on without clamping to 0..100.
        collector.emit(value[repository.playerVolumePercentKey] ?: 100)
    }
}
