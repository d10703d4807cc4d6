package de.mireria.iptvplayer

import android.content.Context

import de.mireria.iptvplayer.data.util.Stereo3dLayout

/**
 * Kino-Modus (Leinwand-Wiedergabe, gemeinsame Räume). In dieser Ausführung nicht verfügbar:
 * alle Aufrufe bleiben wirkungslos.
 */
object DeviceCinema {

    const val AVAILABLE = false

    /** Startet die Kino-Wiedergabe von [streamUrl]; hier ohne Wirkung. */
    fun start(context: Context, streamUrl: String, layout: Stereo3dLayout,
              curved: Boolean = false, showSeat: Boolean = true) {}

    fun joinRoom(context: Context, name: String, code: String) {}

    /** Verlässt einen gemeinsamen Raum; hier ohne Wirkung. */
    fun leaveRoom() {}
}
