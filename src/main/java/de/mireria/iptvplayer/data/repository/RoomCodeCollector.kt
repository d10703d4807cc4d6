package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sammelt Raumcode Werte von einem [FlowCollector].
 */
internal class RoomCodeCollector(
    private val downstream: FlowCollector<String>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    /**
     * Verarbeitet die gesammelten [Preferences]-Werte und extrahiert
     * die Raumcode Einstellung (Standard: leerer String).
     *
     * Die extrahierte Raumcode Einstellung wird dann an die downstream
     * [FlowCollector] weitergegeben.
     * Der übergebene [value] ([Preferences]).
     */
    override suspend fun emit(value: Preferences) {
        // A missing key becomes an empty string. An unset code cannot be told apart from one saved
        // as empty.
        val roomCode = value[repository.roomCodeKey] ?: ""
        // Emits on every Preferences update, even when the code stayed the same.
        downstream.emit(roomCode)
    }
}
