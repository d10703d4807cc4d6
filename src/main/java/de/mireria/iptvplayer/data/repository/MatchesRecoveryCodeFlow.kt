package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the stored recovery code hash, collected afresh per collector.
 */
class MatchesRecoveryCodeFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(MatchesRecoveryCodeCollector(collector, repository))
    }
}
