/*
 * Two independent signals for screen power changes: producers call the emit methods, and
 * collectors observe the shared flows.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Signale vom Gerätebildschirm: [screenOff] beim Ausschalten, [screenOn] beim Einschalten.
 */
object ScreenPowerEvents {
    /**
     * There is no replay, so an event emitted with no collector is lost. The one-slot buffer lets
     * tryEmit succeed while a slow collector is still busy.
     */
    private val _screenOff = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val screenOff: SharedFlow<Unit> = _screenOff.asSharedFlow()

    private val _screenOn = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val screenOn: SharedFlow<Unit> = _screenOn.asSharedFlow()

    fun emitScreenOff() { _screenOff.tryEmit(Unit) }
    fun emitScreenOn() { _screenOn.tryEmit(Unit) }
}
