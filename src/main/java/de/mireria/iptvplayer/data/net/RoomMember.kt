package de.mireria.iptvplayer.data.net

/** Ein Eintrag der Teilnehmerliste: Id, Name, Gerät und der gerade
 *  geschaute Kanal (falls bekannt). */
data class RoomMember(
    val id: String,
    val name: String,
    val device: String,
    val watchingChannel: String?,
)
