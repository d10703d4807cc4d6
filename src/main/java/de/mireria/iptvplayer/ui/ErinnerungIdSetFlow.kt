package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.erinnerung.Erinnerung
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ErinnerungIdSetFlow(private val upstream: Flow<List<Erinnerung>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect wraps the given collector anew; an empty list becomes an empty set.
        upstream.collect(ErinnerungIdSetCollector(collector))
    }
}
