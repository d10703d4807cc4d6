package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sammelt Tonversatz Werte (in Millisekunden) von einem [FlowCollector].
 */
internal class TonVersatzMsCollector(
    private val downstream: FlowCollector<Int>,
    private val repository: UiSettingsRepository
) : FlowCollector<Preferences> {
    /**
     * Verarbeitet die gesammelten [Preferences]-Werte und extrahiert
     * die Tonversatz Einstellung (Standard: 0).
     *
     * Die extrahierte Tonversatz Einstellung wird dann an die downstream
     * [FlowCollector] weitergegeben.
     * Der übergebene [value] ([Preferences]).
     */
    override suspend fun emit(value: Preferences) {
        // An unset key yields 0, so an audio offset that was never saved behaves like no offset at
        // all. Any stored Int, negative ones included, passes through unchanged.
        val tonVersatzMs = value[repository.tonVersatzMsKey] ?: 0
        // Repeats the offset for every Preferences update, including updates that left it
        // unchanged.
        downstream.emit(tonVersatzMs)
    }
}
