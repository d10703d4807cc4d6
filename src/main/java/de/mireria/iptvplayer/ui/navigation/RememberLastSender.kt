/*
 * Hands a channel's favoriteKey and name, with its line id, to LetzterSender.merken.
 */
package de.mireria.iptvplayer.ui.navigation

import android.content.Context

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.launcher.LetzterSender

/**
 * A null context throws NullPointerException at the !! call.
 */
suspend fun rememberLastSender(context: Context?, line: Line, channel: Channel) {
    LetzterSender.merken(context!!, line.id, channel.favoriteKey, channel.name)
}
