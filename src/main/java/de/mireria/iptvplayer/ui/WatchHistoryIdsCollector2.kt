package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.repository.WatchHistoryEntry
import kotlinx.coroutines.flow.FlowCollector

// Bildet jede Verlaufsliste auf die Liste ihrer IDs ab.
internal class WatchHistoryIdsCollector2<T>(private val downstream: FlowCollector<List<String>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast is erased at runtime, so a non-list value throws ClassCastException
        // here, and a wrong element type throws only when it is read.
        value as List<WatchHistoryEntry>
        downstream.emit(value.map { it.id })
    }
}
