package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the recovery hash for each preferences snapshot.
 */
class MatchesRecoveryCodeCollector(
    private val collector: FlowCollector<String?>,
    private val repository: UiSettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null means no recovery hash has been stored.
        collector.emit(value[repository.parentalRecoveryHashKey])
    }
}
