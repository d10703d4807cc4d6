package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Broadcast für den Menütasten-Druck und für Anforderungen der Übersicht,
 * dazu eine exklusive Belegung der Menütaste.
 */
object MenuKeyEvents {

    /**
     * With no replay, tryEmit drops the press when nobody is collecting. The single extra slot
     * holds one press for a slow collector, and further presses are dropped rather than blocking.
     */
    private val _pressed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val pressed: SharedFlow<Unit> = _pressed.asSharedFlow()

    /** Meldet einen Menütasten-Druck an alle Beobachter. */
    fun emit() {
        _pressed.tryEmit(Unit)
    }

    // --- exklusive Belegung der Menütaste ------------------------------

    /** Wer die Menütaste gerade beansprucht, oder null. */
    private var claimant: Any? = null

    /** Übernimmt die Menütaste als [owner]. */
    fun claim(owner: Any) {
        // A new claim replaces the previous holder without telling it.
        claimant = owner
    }

    /** Gibt die Menütaste wieder frei (nur wenn [owner] sie hält). */
    fun release(owner: Any) {
        // Identity check, so only the current holder can release the key and an earlier owner
        // cannot release a later claim.
        if (claimant === owner) claimant = null
    }

    /** True, solange jemand die Menütaste beansprucht. */
    fun isClaimed(): Boolean = claimant != null

    // --- Overview-Anforderung -----------------------------

    private val _overview = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Feuert, wenn die Übersicht angefordert wird. */
    val overviewRequested: SharedFlow<Unit> = _overview.asSharedFlow()

    /** Fordert die Übersicht an. */
    fun requestOverview() {
        // Like emit: dropped when there is no collector, and at most one request is buffered.
        _overview.tryEmit(Unit)
    }
}
