/*
 * One recording's channel, start and optional stop strings, elapsed seconds, and nullable duration
 * and percent.
 */
package de.mireria.iptvplayer.data.model

data class Recording(
    val id: String,
    val channelName: String,
    val startedAt: String,
    val stopAt: String?,
    val durationSeconds: Double?,
    val progressSeconds: Double,
    val percent: Int?
)
