package de.mireria.iptvplayer.ui

import kotlinx.coroutines.flow.FlowCollector

// Meldet für jeden Wert, ob er gesetzt ist.
internal class NonNullCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only null yields false; an empty string counts as set and yields true.
        downstream.emit(value as String? != null)
    }
}
