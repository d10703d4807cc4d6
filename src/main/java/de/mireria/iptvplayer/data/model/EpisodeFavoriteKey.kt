package de.mireria.iptvplayer.data.model

/** Favorite key for a series episode. */
fun episodeFavoriteKey(seriesId: String, season: Int, episodeNumber: Int): String =
    "${seriesId}_S${season}E$episodeNumber"
