package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the player volume percentage for every preferences snapshot, never null because a default
 * fills gaps.
 */
class UiSettingsRepositoryPlayerVolumePercentFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository
) : Flow<Int> {
    /**
     * Suspends until the upstream ends; cancellation of the caller stops reading preferences.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(
            UiSettingsRepositoryPlayerVolumePercentCollector(
                collector = collector,
                repository = repository
            )
        )
    }
}
