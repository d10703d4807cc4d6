/*
 * Immutable record of a file: location, size, modification time, in-progress flag, URL.
 */
package de.mireria.iptvplayer.data.model

data class AufnahmeDatei(
    val path: String,
    val folder: String,
    val name: String,
    val sizeBytes: Long,
    val modifiedAt: String,
    val inProgress: Boolean,
    val url: String,
)
