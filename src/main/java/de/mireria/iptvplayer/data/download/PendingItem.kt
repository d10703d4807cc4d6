/*
 * Holds a queued item's id, label and start action.
 */
package de.mireria.iptvplayer.data.download

internal class PendingItem(
    val id: String,
    val label: String,
    val start: suspend () -> Unit,
)
