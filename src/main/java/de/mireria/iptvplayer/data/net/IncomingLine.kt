package de.mireria.iptvplayer.data.net

/** Name, Host und Zugangsdaten einer ankommenden Leitung. */
data class IncomingLine(
    val name: String,
    val host: String,
    val username: String,
    val password: String,
)
