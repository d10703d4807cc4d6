package de.mireria.iptvplayer.ui.util

/**
 * Prozessweite Fokus-Lage, unabhängig von Compose.
 */
object FokusLage {
    /** Ob der Fokus gerade hier liegt; Standard `false`. */
    @Volatile var hatFokus: Boolean = false
}
