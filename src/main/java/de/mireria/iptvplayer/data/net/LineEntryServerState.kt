/*
 * Tracks the line-entry server's lifecycle: starting, running with an address and PIN, or failed
 * with a message.
 */
package de.mireria.iptvplayer.data.net

/** Zustand der Server-Instanz für die Line-Eingabe. */
sealed interface LineEntryServerState {
    data object Starting : LineEntryServerState
    data class Running(val address: String, val pin: String) : LineEntryServerState
    data class Failed(val message: String) : LineEntryServerState
}
