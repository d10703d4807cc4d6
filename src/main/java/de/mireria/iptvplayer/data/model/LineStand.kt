/*
 * Holds a status string and nullable expiry seconds; aktiv is true only when status equals
 * "Active" in any letter case.
 */
package de.mireria.iptvplayer.data.model

data class LineStand(
    val status: String,
    val ablaufSekunden: Long?
) {
    val aktiv: Boolean
        get() = status.equals("Active", ignoreCase = true)
}
