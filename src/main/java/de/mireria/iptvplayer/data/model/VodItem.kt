/*
 * Serializable on-demand video entry; missing extension defaults to mp4 and addedAt to zero.
 */
package de.mireria.iptvplayer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VodItem(
    val vodId: String,
    val name: String,
    val logoUrl: String?,
    val groupTitle: String,
    val extension: String = "mp4",
    val addedAt: Long = 0L
)
