package de.mireria.iptvplayer.util

import kotlinx.serialization.Serializable

/** Ein einzelner erkannter Hänger. */
@Serializable
data class FreezeEvent(
    /** Zeitpunkt der Erkennung in Millisekunden. */
    val atMs: Long,
    /** Anzeigename des Senders zum Zeitpunkt des Hängers. */
    val channelName: String,
    /** [pictureOnly]: nur das Bild hing. [stalledMs]: wie lange das Bild stand. */
    val pictureOnly: Boolean,
    val stalledMs: Long,
    /** Wurde der Sender neu geladen? */
    val reloaded: Boolean,
)
