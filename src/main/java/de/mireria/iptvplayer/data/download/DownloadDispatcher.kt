package de.mireria.iptvplayer.data.download

import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.data.net.RecordingApi

/** Startet Downloads auf dem Aufnahme-Service; DownloadQueue ruft es der Reihe nach auf. */
object DownloadDispatcher {
    /** Starts a download of the movie. */
    suspend fun downloadMovie(movie: VodItem) {
        // No value is passed for the last argument.
        RecordingApi.startVodDownload(movie.name, movie.vodId, movie.extension, null)
    }
}
