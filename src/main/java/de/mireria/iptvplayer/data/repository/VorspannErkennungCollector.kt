package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sammelt Vorspann-Erkennung Werte von einem [FlowCollector].
 */
internal class VorspannErkennungCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    /**
     * Verarbeitet die gesammelten [Preferences]-Werte und extrahiert
     * die Vorspann-Erkennung Einstellung (Standard: false).
     *
     * Die extrahierte Vorspann-Erkennung Einstellung wird dann an die downstream
     * [FlowCollector] weitergegeben.
     * Der übergebene [value] ([Preferences]).
     */
    override suspend fun emit(value: Preferences) {
        // A missing key, for example on first start before anything was saved, counts as false
        // rather than ending the flow.
        val vorspannErkennung = value[repository.vorspannErkennungKey] ?: false
        // Emits once per upstream Preferences value, even when only some other key changed. No
        // duplicates are filtered here.
        downstream.emit(vorspannErkennung)
    }
}
