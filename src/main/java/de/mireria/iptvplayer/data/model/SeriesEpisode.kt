/*
 * One series episode with season, number and stream URL; extension defaults to "mp4", image and
 * plot to null.
 */
package de.mireria.iptvplayer.data.model

data class SeriesEpisode(
    val title: String,
    val season: Int,
    val episodeNumber: Int,
    val streamUrl: String,
    val extension: String = "mp4",
    val imageUrl: String? = null,
    val plot: String? = null,
)
