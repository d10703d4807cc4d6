package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes only the stored parental PIN hash from each preferences snapshot; null means no PIN has
 * been stored.
 */
class UiSettingsRepositoryParentalPinHashFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository
) : Flow<String?> {
    /**
     * Every preferences change re-emits the hash, even when the hash itself did not change.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(
            UiSettingsRepositoryParentalPinHashCollector(
                collector = collector,
                repository = repository
            )
        )
    }
}
