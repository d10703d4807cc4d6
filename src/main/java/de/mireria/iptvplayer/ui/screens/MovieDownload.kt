package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.data.net.RecordingApi

/** Starts a download of the movie. */
internal suspend fun downloadMovie(movie: VodItem) {
    // No value is passed for the last argument.
    RecordingApi.startVodDownload(movie.name, movie.vodId, movie.extension, null)
}
