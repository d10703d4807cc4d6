package de.mireria.iptvplayer.data.repository

/** One remembered entry: its id plus when it was last played. */
data class WatchHistoryEntry(val id: String, val watchedAt: Long)
