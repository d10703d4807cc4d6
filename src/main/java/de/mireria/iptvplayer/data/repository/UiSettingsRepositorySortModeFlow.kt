package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored sort mode for one media type each time the preferences emit; null when no mode
 * was saved for that type.
 */
class UiSettingsRepositorySortModeFlow(
    private val flow: Flow<Preferences>,
    private val repository: UiSettingsRepository,
    private val mediaType: String
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect subscribes to the upstream afresh, so every collector gets its own stream
        // of values.
        flow.collect(
            UiSettingsRepositorySortModeCollector(
                collector = collector,
                repository = repository,
                mediaType = mediaType
            )
        )
    }
}
