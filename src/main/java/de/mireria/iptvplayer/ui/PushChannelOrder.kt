package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.net.ChannelOrderApi
import kotlinx.coroutines.delay

/**
 * Sendet die Senderreihenfolge einer Gruppe nach kurzer Wartezeit (800 ms)
 * über die [ChannelOrderApi].
 */
internal suspend fun pushChannelOrder(lineId: String, group: String, order: List<String>) {
    // The delay is cancellable, so cancelling during these 800 ms means nothing is sent.
    delay(800L)
    ChannelOrderApi.push(lineId, group, order)
}
