package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel

/** Vergleicht Sender anhand ihrer Kanalnummer mit dem übergebenen Comparator. */
class ChannelNumberComparator<T>(
    private val comparator: Comparator<Any?>
) : Comparator<T> {
    /**
     * Throws ClassCastException if an element is not a Channel; channel numbers are compared as
     * Any?.
     */
    override fun compare(a: T, b: T): Int =
        comparator.compare((a as Channel).channelNumber, (b as Channel).channelNumber)
}
