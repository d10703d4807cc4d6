package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns the Preferences flow into the intro detection flag. It has the same structure as the other
 * setting flows.
 */
internal class VorspannErkennungFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UiSettingsRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A fresh collector per collection keeps separate subscribers independent.
        upstream.collect(VorspannErkennungCollector(collector, repository))
    }
}
