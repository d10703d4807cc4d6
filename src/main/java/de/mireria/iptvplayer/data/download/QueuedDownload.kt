package de.mireria.iptvplayer.data.download

/** Ein Eintrag in der Download-Warteschlange. */
data class QueuedDownload(
    val id: String,
    val label: String,
    val error: String? = null,
)
