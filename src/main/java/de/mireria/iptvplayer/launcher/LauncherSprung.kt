package de.mireria.iptvplayer.launcher

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Prozessweiter Einsprung aus dem Launcher: hält das [Ziel], zu dem die Navigation springen soll.
 */
object LauncherSprung {

    sealed interface Ziel {
        data object Serien : Ziel
        data object Filme : Ziel
        data object Live : Ziel

        /**
         * Direkt einen Sender starten. [favoritenSchluessel] ist der Senderkey der Favoritenliste,
         * [zappListe] eine optionale Kanalfolge.
         */
        data class Kanal(
            val favoritenSchluessel: String,
            val zappListe: List<String>? = null,
        ) : Ziel

        data object Programmfuehrer : Ziel
        data object Aufnahmen : Ziel
    }

    /**
     * Null means no pending jump.
     */
    private val _ziel = MutableStateFlow<Ziel?>(null)
    val ziel: StateFlow<Ziel?> = _ziel.asStateFlow()

    fun setze(ziel: Ziel) {
        _ziel.value = ziel
    }

    /** Liest das Ziel und verbraucht es, damit es nur einmal greift. */
    fun abholen(): Ziel? {
        val aktuell = _ziel.value
        // The compare-and-set clears only the value just read, so a target set meanwhile is not
        // lost.
        if (aktuell != null) _ziel.compareAndSet(aktuell, null)
        return aktuell
    }
}
