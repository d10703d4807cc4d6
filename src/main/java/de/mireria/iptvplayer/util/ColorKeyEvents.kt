/*
 * Relays colour-key presses to any collectors through a shared flow. Emitting never suspends the
 * caller.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Event-Bus für die Farbtasten der Fernbedienung.
 */
object ColorKeyEvents {
    private val _pressed = MutableSharedFlow<ColorKey>(extraBufferCapacity = 1)
    val pressed: SharedFlow<ColorKey> = _pressed.asSharedFlow()

    fun emit(key: ColorKey) {
        // A key is dropped if no collector is active, or if the one buffered key is still waiting
        // for a slow collector.
        _pressed.tryEmit(key)
    }
}
