/*
 * Serializable record of one playback failure, kept in the diagnostics history.
 */
package de.mireria.iptvplayer.util

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackErrorEvent(
    val atMs: Long,
    val itemName: String,
    val isLive: Boolean,
    val errorCode: String,
    val message: String
)
