package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Offene Cinema-Session: solange sie aktiv ist, werden Play-Wünsche
 * angenommen und über [requests] weitergereicht.
 */
object CinemaSession {
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    /** Play-Wünsche seit Öffnen der Session (Replay 0: kein stilles Nachspielen). */
    private val _requests =
        MutableSharedFlow<CinemaPlayRequest>(
            replay = 0,
            extraBufferCapacity = 4,
        )
    val requests: SharedFlow<CinemaPlayRequest> = _requests.asSharedFlow()

    /**
     * Requests emitted before open() are rejected, and replay 0 means collectors joining later
     * never see earlier requests.
     */
    fun open() {
        _active.value = true
    }

    fun close() {
        _active.value = false
    }

    /** Meldet einen Play-Wunsch. Liefert false, wenn die Session nicht offen ist oder der Puffer voll ist. */
    fun play(request: CinemaPlayRequest): Boolean {
        // The check and the emit are not atomic, so a close() between them can still let one
        // request through.
        if (!_active.value) return false
        // Returns false once four requests are buffered and unconsumed by a slow collector.
        return _requests.tryEmit(request)
    }
}
