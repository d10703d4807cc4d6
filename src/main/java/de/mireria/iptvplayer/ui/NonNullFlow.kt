package de.mireria.iptvplayer.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonNullFlow(private val upstream: Flow<String?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // One Boolean goes downstream per upstream value, repeats included, so equal results are
        // not collapsed.
        upstream.collect(NonNullCollector(collector))
    }
}
