/*
 * Runs queued download starts one at a time, in order, on a background IO scope, and mirrors the
 * waiting items in a StateFlow for display. The loop launched at first use of the object peeks at
 * the head of the deque and runs its start action. It then waits, by polling the active recordings
 * for the same label, before removing that item so that the next one can begin.
 */
package de.mireria.iptvplayer.data.download

import de.mireria.iptvplayer.data.net.RecordingApi
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object DownloadQueue {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = ConcurrentLinkedDeque<PendingItem>()

    private val _entries = MutableStateFlow<List<QueuedDownload>>(emptyList())
    val entries: StateFlow<List<QueuedDownload>> = _entries.asStateFlow()

    init {
        scope.launch { processLoop() }
    }

    fun enqueue(label: String, start: suspend () -> Unit) {
        val id = UUID.randomUUID().toString()
        pending.addLast(PendingItem(id, label, start))
        _entries.update { it + QueuedDownload(id, label) }
    }

    fun cancel(id: String) {
        pending.removeIf { it.id == id }
        _entries.update { entries -> entries.filterNot { it.id == id } }
    }

    private suspend fun processLoop() {
        while (true) {
            // Peeking leaves the running item in the deque, so cancel can still drop it while it
            // runs.
            val item = pending.peekFirst()
            if (item == null) {
                delay(1_000)
                continue
            }
            try {
                item.start()
                // Eintrag aus der Anzeige nehmen, dann auf das Ende der Aufnahme warten.
                _entries.update { entries -> entries.filterNot { it.id == item.id } }
                waitUntilFinished(item.label)
            } catch (e: Exception) {
                _entries.update { entries ->
                    entries.map {
                        // A failed item stays listed with its error text until cancel removes it.
                        if (it.id == item.id) it.copy(error = e.message ?: "Unbekannter Fehler")
                        else it
                    }
                }
            }
            // Runs after both success and failure, which moves the queue on to the next item.
            pending.remove(item)
        }
    }

    private suspend fun waitUntilFinished(label: String) {
        // A missing label means finished only after it has been listed once; before that, only
        // five misses end the wait.
        var seenActive = false
        var misses = 0
        while (true) {
            delay(3_000)
            // A failed listing only adds a miss, even once the recording was seen; five misses end
            // the wait.
            val active = runCatching { RecordingApi.listActive() }.getOrNull()
                ?: if (++misses >= 5) return else continue
            if (active.any { it.channelName == label }) {
                seenActive = true
                misses = 0
                continue
            }
            // War schon aktiv, ist aber nicht mehr in der Liste -> fertig.
            if (seenActive) return
            // Noch nicht aufgetaucht: nach fünf Fehlversuchen als fertig werten.
            if (++misses >= 5) return
        }
    }

}
