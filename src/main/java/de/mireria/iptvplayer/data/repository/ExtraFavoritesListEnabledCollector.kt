package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every preferences snapshot to one Boolean, so downstream sees one value per upstream
 * emission, including repeats.
 */
class ExtraFavoritesListEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UiSettingsRepository,
    private val index: Int,
) : FlowCollector<Preferences> {
    /**
     * A stored false overrides the default, so list 0 stays disabled once explicitly turned off.
     */
    override suspend fun emit(value: Preferences) {
        // Without a stored value only the first extra list is enabled.
        collector.emit(value[repository.extraListEnabledKey(index)] ?: (index == 0))
    }
}
