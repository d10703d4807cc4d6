/*
 * Login triple; parsePlaylistLink fills host with scheme, host and optional port.
 */
package de.mireria.iptvplayer.data.util

data class PlaylistCredentials(
    val host: String,
    val username: String,
    val password: String,
)
