package de.mireria.iptvplayer.data.model

/**
 * Plot, genre, release date and poster of a VOD title. Any of them may be missing.
 */
data class VodDetail(
    val plot: String?,
    val genre: String?,
    val releaseDate: String?,
    val posterUrl: String?,
)
