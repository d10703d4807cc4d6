package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel

private class ChannelGroupingSource(
    private val source: Iterable<Channel>,
) : Grouping<Channel, String?> {

    override fun sourceIterator(): Iterator<Channel> {
        // Each call returns a fresh iterator, so grouping can run repeatedly if the source allows
        // it.
        return source.iterator()
    }

    override fun keyOf(element: Channel): String? {
        // Channels without a group title are collected under the null key.
        return element.groupTitle
    }
}
