package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the row focus scale, so the UI sees a value on every settings
 * change.
 */
class UiSettingsRepositoryRowFocusScaleFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository
) : Flow<Int> {
    /**
     * Collection runs in the caller's coroutine and stops when the upstream completes or the
     * caller is cancelled.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(
            UiSettingsRepositoryRowFocusScaleCollector(
                collector = collector,
                repository = repository
            )
        )
    }
}
