package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UiSettingsRepositoryFastZapCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing flag reads as false, so fast zap is off until explicitly saved.
        collector.emit(value[repository.fastZapKey] ?: false)
    }
}
