/*
 * Immutable channel entry whose optional fields default to null, false or zero when omitted.
 */
package de.mireria.iptvplayer.data.model

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode instances.
 */
@Serializable
data class Channel(
    val tvgId: String?,
    val name: String,
    val logoUrl: String?,
    val groupTitle: String,
    val streamUrl: String,
    val channelNumber: Int? = null,
    val streamId: String? = null,
    val tvArchive: Boolean = false,
    val tvArchiveDurationDays: Int = 0,
)
