/*
 * Models the player's state as a closed set, so an exhaustive when must handle buffering, ready,
 * retrying and error.
 */
package de.mireria.iptvplayer.ui.screens

/**
 * Playback status of the player.
 */
sealed interface PlaybackStatus {
    data object Buffering : PlaybackStatus
    data object Ready : PlaybackStatus
    data class Retrying(val attempt: Int, val of: Int, val reason: String) : PlaybackStatus
    data class Error(val message: String) : PlaybackStatus
}
