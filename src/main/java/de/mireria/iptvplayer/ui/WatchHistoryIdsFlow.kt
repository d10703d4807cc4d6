package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.repository.WatchHistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WatchHistoryIdsFlow(private val upstream: Flow<List<WatchHistoryEntry>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect wraps the given collector anew, so every collection maps its own upstream
        // emissions to ID lists in order.
        upstream.collect(WatchHistoryIdsCollector(collector))
    }
}
