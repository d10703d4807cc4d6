package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Broadcast für den Play/Pause-Tastendruck.
 */
object PlayPauseKeyEvents {

    /**
     * One extra slot, so tryEmit never suspends. Presses beyond the buffer, or with no collector,
     * are lost.
     */
    private val _pressed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val pressed: SharedFlow<Unit> = _pressed.asSharedFlow()

    /** Meldet einen Play/Pause-Druck an alle Beobachter. */
    fun emit() {
        _pressed.tryEmit(Unit)
    }
}
