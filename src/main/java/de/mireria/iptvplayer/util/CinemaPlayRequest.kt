package de.mireria.iptvplayer.util

import de.mireria.iptvplayer.data.util.Stereo3dLayout

/**
 * Ein an die Cinema-Session gemeldeter Play-Wunsch: die Stream-URL,
 * das 3D-Layout und der Titel.
 */
data class CinemaPlayRequest(
    val streamUrl: String,
    val layout: Stereo3dLayout,
    val title: String,
)
