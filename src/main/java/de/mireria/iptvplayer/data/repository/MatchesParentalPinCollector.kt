package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes through the PIN hash only, never the PIN itself.
 */
class MatchesParentalPinCollector(
    private val collector: FlowCollector<String?>,
    private val repository: UiSettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null while no PIN hash is stored.
        collector.emit(value[repository.parentalPinHashKey])
    }
}
