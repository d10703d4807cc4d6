package de.mireria.iptvplayer.ui.screens

import androidx.media3.common.TrackGroup

/**
 * Points to one audio track by its group and index, with a label and selected flag.
 */
data class AudioTrackOption(
    val group: TrackGroup,
    val indexInGroup: Int,
    val label: String,
    val selected: Boolean,
)
