/*
 * Forwards each single tap in a pointerInput block to the current channel callback, passing this
 * item's index.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Erkennt Einzeltaps für Kanal-Zapping (`pointerInput`-Hook). */
internal suspend fun PointerInputScope.detectChannelZapTap(
    index: Int,
    tapChannel: State<((Int) -> Unit)?>
) {
    // The callback is read from the State at tap time, so a newer callback is used; while it is
    // null, taps do nothing.
    detectTapGestures(
        onTap = { tapChannel.value?.invoke(index) },
    )
}
