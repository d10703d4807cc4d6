package de.mireria.iptvplayer.data.model

import kotlinx.serialization.Serializable

/**
 * A series show entry. [logoUrl] may be missing; [addedAt] defaults to 0 when not present.
 */
@Serializable
data class SeriesItem(
    val seriesId: String,
    val name: String,
    val logoUrl: String?,
    val groupTitle: String,
    val addedAt: Long = 0L,
)
