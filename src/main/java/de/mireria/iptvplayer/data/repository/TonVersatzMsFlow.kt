package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transformiert einen [Preferences]-Flow in einen [Int]-Flow.
 *
 * @property upstream Der zugrundeliegende [Preferences]-Flow.
 * @property repository Das [UiSettingsRepository] zur Verwaltung der Einstellungen.
 */
internal class TonVersatzMsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UiSettingsRepository
) : Flow<Int> {
    /**
     * Sammelt Werte aus dem zugrundeliegenden [Preferences]-Flow und
     * extrahiert die [Int]-Einstellung mithilfe einer [TonVersatzMsCollector].
     *
     * @param collector Der [FlowCollector], der die extrahierten [Int]-Werte empfängt.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        // A new TonVersatzMsCollector is built on every collect call, so parallel collections
        // share no state. Each collection subscribes to the upstream again.
        upstream.collect(TonVersatzMsCollector(collector, repository))
    }
}
