package de.mireria.iptvplayer.data.net

/** Die Line ist bereits gesperrt. */
class LineLockedException(message: String) : Exception(message)
