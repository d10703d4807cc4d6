package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sammelt Raumname Werte von einem [FlowCollector].
 */
internal class RoomNameCollector(
    private val downstream: FlowCollector<String>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    /**
     * Verarbeitet die gesammelten [Preferences]-Werte und extrahiert
     * die Raumname Einstellung (Standard: leerer String).
     *
     * Die extrahierte Raumname Einstellung wird dann an die downstream
     * [FlowCollector] weitergegeben.
     * Der übergebene [value] ([Preferences]).
     */
    override suspend fun emit(value: Preferences) {
        // A missing key becomes an empty string. Downstream therefore cannot tell "never set"
        // apart from a name deliberately saved as empty.
        val roomName = value[repository.roomNameKey] ?: ""
        // Emits on every Preferences update, even when the name stayed the same.
        downstream.emit(roomName)
    }
}
