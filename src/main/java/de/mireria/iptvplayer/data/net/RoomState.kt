package de.mireria.iptvplayer.data.net

/**
 * Zustand der Raum-Verbindung: aus, verbindend, beigetreten (mit eigener Id
 * und Teilnehmerliste) oder fehlgeschlagen (mit Grund).
 */
sealed interface RoomState {
    data object Off : RoomState
    data object Connecting : RoomState
    /**
     * me is this device's own id, kept next to the member list.
     */
    data class Joined(val me: String, val members: List<RoomMember>) : RoomState
    data class Failed(val reason: String) : RoomState
}
