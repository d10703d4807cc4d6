package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each preferences snapshot into the fast zap flag, emitting once per upstream value.
 */
class UiSettingsRepositoryFastZapFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository
) : Flow<Boolean> {
    /**
     * Downstream sees repeated values whenever unrelated preferences change, since nothing filters
     * duplicates.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            UiSettingsRepositoryFastZapCollector(
                collector = collector,
                repository = repository
            )
        )
    }
}
