package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the stored parental PIN hash; a new upstream collection begins per collector.
 */
class MatchesParentalPinFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(MatchesParentalPinCollector(collector, repository))
    }
}
