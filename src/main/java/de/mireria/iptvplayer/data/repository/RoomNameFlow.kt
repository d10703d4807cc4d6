package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transformiert einen [Preferences]-Flow in einen [String]-Flow.
 *
 * @property upstream Der zugrundeliegende [Preferences]-Flow.
 * @property repository Das [UiSettingsRepository] zur Verwaltung der Einstellungen.
 */
internal class RoomNameFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UiSettingsRepository
) : Flow<String> {
    /**
     * Sammelt Werte aus dem zugrundeliegenden [Preferences]-Flow und
     * extrahiert die [String]-Einstellung mithilfe einer [RoomNameCollector].
     *
     * @param collector Der [FlowCollector], der die extrahierten [String]-Werte empfängt.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        // A new RoomNameCollector is built on every collect call, so parallel collections share no
        // state. Each collection subscribes to the upstream again.
        upstream.collect(RoomNameCollector(collector, repository))
    }
}
