package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel

private class ChannelNumberComparator<T>(
    private val comparator: Comparator<Int?>,
) : Comparator<Channel> {

    override fun compare(a: Channel, b: Channel): Int {
        // Channels without a number are ordered however the supplied comparator places null.
        return comparator.compare(a.channelNumber, b.channelNumber)
    }
}
