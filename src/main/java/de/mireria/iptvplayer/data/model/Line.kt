/*
 * Serializable record of an id, display name, host and login credentials.
 */
package de.mireria.iptvplayer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Line(
    val id: String,
    val name: String,
    val host: String,
    val username: String,
    val password: String
)
