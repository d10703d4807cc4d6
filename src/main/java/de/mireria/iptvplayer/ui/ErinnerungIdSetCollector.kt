package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.erinnerung.Erinnerung
import kotlinx.coroutines.flow.FlowCollector

// Bildet jede Erinnerungsliste auf die Menge ihrer IDs ab.
internal class ErinnerungIdSetCollector<T>(private val downstream: FlowCollector<Set<String>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value as List<Erinnerung>
        // Duplicate IDs collapse in the set, so two reminders sharing one ID yield a single entry.
        downstream.emit(value.map { it.id }.toSet())
    }
}
