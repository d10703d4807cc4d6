/*
 * Sorts channels by their number alone and leaves the order of those numbers to the comparator it
 * wraps.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel
import java.util.Comparator

/**
 * Compares channels by channel number, using the given comparator to order the numbers.
 */
internal class ChannelNumberComparator(private val comparator: Comparator<in Int?>) :
    Comparator<Channel> {
    /**
     * channelNumber is Int?, so the wrapped comparator must accept null and decides where
     * numberless channels go.
     */
    override fun compare(a: Channel, b: Channel) =
        comparator.compare(a.channelNumber, b.channelNumber)
}
