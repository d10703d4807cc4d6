/*
 * Relays back-key presses to any collectors through a shared flow without suspending the caller.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Event-Bus für die Fernbedienungstaste „Zurück“.
 */
object BackKeyEvents {
    private val _pressed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val pressed: SharedFlow<Unit> = _pressed.asSharedFlow()
    fun emit() {
        // A press is dropped if no collector is active, or if one is active but the single extra
        // buffer slot is still full.
        _pressed.tryEmit(Unit)
    }
}
