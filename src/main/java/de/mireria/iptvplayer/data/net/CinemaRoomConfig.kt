/*
 * Holds the room server's WebSocket address as a compile-time constant.
 */
package de.mireria.iptvplayer.data.net

/**
 * Adresse des Kinoraum-Servers.
 */
object CinemaRoomConfig {
    /**
     * The wss scheme opens the WebSocket over TLS.
     */
    const val URL: String = "wss://kinoraum.example/room"
}
