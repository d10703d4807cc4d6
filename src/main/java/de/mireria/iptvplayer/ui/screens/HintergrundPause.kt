package de.mireria.iptvplayer.ui.screens

import androidx.media3.common.Player

/**
 * Hält die Wiedergabe im Hintergrund an (der Player wird gestoppt) und setzt sie bei Rückkehr
 * fort, sofern sie vorher lief. [anhalten] ist idempotent.
 */
class HintergrundPause {
    var angehalten: Boolean = false
        private set

    private var spielteVorher: Boolean = false

    fun anhalten(player: Player) {
        if (angehalten) return
        angehalten = true
        // Read before playWhenReady is cleared below, or resuming would never restart playback.
        spielteVorher = player.playWhenReady
        player.playWhenReady = false
        // stop() drops the loaded media, which is why fortsetzen has to call prepare() again.
        player.stop()
    }

    /** [isLive]: bei Live-Streams springt an den aktuellen Live-Punkt. */
    fun fortsetzen(
        player: Player,
        isLive: Boolean,
    ) {
        if (!angehalten) return
        angehalten = false
        player.prepare()
        // Without this, a live stream would resume at its stale position.
        if (isLive) player.seekToDefaultPosition()
        if (spielteVorher) player.playWhenReady = true
    }
}
