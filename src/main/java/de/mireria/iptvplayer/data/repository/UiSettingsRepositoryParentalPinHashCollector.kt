package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UiSettingsRepositoryParentalPinHashCollector(
    private val collector: FlowCollector<String?>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absence is forwarded as null, so callers must treat null as no PIN set.
        collector.emit(value[repository.parentalPinHashKey])
    }
}
