package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UiSettingsRepositoryRowFocusScaleCollector(
    private val collector: FlowCollector<Int>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset scale falls back to 3; no range check is applied to stored values.
        collector.emit(value[repository.rowFocusScaleKey] ?: 3)
    }
}
