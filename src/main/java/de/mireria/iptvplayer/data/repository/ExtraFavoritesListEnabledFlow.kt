package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow of whether extra favorites list index is enabled; each collect starts a fresh
 * collection of the preferences flow.
 */
class ExtraFavoritesListEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository,
    private val index: Int,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ExtraFavoritesListEnabledCollector(collector, repository, index))
    }
}
