/*
 * Sends a payload-free signal when the app window regains focus. emit never suspends, and with no
 * collector the signal is lost.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Global bereitgestelltes Ereignis, dass das App-Fenster den Fokus zurückerhalten hat.
 */
object WindowFocusEvents {
    private val _fokusZurueck = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val fokusZurueck: SharedFlow<Unit> = _fokusZurueck.asSharedFlow()

    fun emit() {
        _fokusZurueck.tryEmit(Unit)
    }
}
