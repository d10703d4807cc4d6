package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one name per preferences snapshot; unchanged names are emitted again, not deduplicated.
 */
class ExtraFavoritesListNameCollector(
    private val collector: FlowCollector<String>,
    private val repository: UiSettingsRepository,
    private val index: Int,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to the default name for this index, so the flow never emits
        // null.
        collector.emit(
            value[repository.extraListNameKey(index)]
                ?: UiSettingsRepository.Companion.defaultExtraListName(index)
        )
    }
}
