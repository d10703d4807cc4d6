package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow of the display name for extra list index, re-reading preferences on every collect.
 */
class ExtraFavoritesListNameFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository,
    private val index: Int,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ExtraFavoritesListNameCollector(collector, repository, index))
    }
}
