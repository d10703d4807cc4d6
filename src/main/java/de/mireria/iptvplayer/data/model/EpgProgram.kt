/*
 * Holds one guide entry; the now/next helpers compare its start and stop against millisecond
 * timestamps.
 */
package de.mireria.iptvplayer.data.model

import androidx.compose.runtime.Immutable

@Immutable
data class EpgProgram(
    val channelId: String,
    val title: String,
    val descStelle: Int = -1,
    val start: Long,
    val stop: Long,
)
