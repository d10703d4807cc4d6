package de.mireria.iptvplayer.erinnerung

/**
 * Equal sender and start give equal ids.
 */
data class Erinnerung(
    val senderKey: String,
    val senderName: String,
    val titel: String,
    val start: Long,
    val stop: Long,
) {
    /** Key made from sender and start time, see [schluessel]. */
    val id: String get() = schluessel(senderKey, start)

    companion object {
        // Key is "<senderKey>|<start>", e.g. "ard|1700000000"; a sender key containing "|" can
        // collide.
        fun schluessel(senderKey: String, start: Long): String = "$senderKey|$start"
    }
}
