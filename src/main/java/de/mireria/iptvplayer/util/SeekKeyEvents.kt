/*
 * Relays seek key presses as booleans to collectors of pressed.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Signale von den Spul-Tasten.
 */
object SeekKeyEvents {
    // Parameter: true = vorspulen, false = zurückspulen
    private val _pressed = MutableSharedFlow<Boolean>(extraBufferCapacity = 2)
    val pressed: SharedFlow<Boolean> = _pressed.asSharedFlow()

    fun emit(forward: Boolean) {
        // Up to two presses wait for a slow collector. Since tryEmit never suspends, further
        // presses are dropped.
        _pressed.tryEmit(forward)
    }
}
