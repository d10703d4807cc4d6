/*
 * Draws one row of a channel reorder list as a callable composable. A fixed 48 dp slot shows a
 * drag-handle icon when the row is picked, or the channel logo otherwise. The slot is followed by
 * the 1-based position and the channel name. While the row is picked, three MoveTap buttons pass
 * the row's key to the move callbacks. The move-to-top button also writes the key into zielOben, a
 * state object the caller owns and can read.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary

/** Inhalt einer Kanal-Zeile. */
internal class ChannelOrderRowContent(
    private val index: Int,
    private val channel: Channel,
    private val isPicked: Boolean,
    private val key: String,
    private val onMoveToTop: (String) -> Unit,
    private val onMove: (String, Boolean) -> Unit,
    private val zielOben: MutableState<String?>,
) {
    /**
     * The invoke operator lets a caller render the row by calling the instance itself, as in
     * ChannelOrderRowContent(...)().
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Feste Breite fasst Handle bzw. Logo ein -> Namen beginnen in
            // jeder Zeile exakt an derselben X-Position.
            Box(
                modifier = Modifier.width(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Swapping the logo for the handle inside the same fixed box keeps the row layout
                // unchanged when it is picked.
                if (isPicked) {
                    Icon(
                        imageVector = Icons.Filled.DragHandle,
                        contentDescription = null,
                        tint = accentOrange,
                    )
                } else {
                    // With a null logoUrl the box stays empty but keeps its 48 dp, so names stay
                    // aligned.
                    channel.logoUrl?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.size(width = 44.dp, height = 28.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
            // The position shown is one-based, so index 0 prints "1." and index 9 prints "10.".
            Text(
                text = "${index + 1}.",
                modifier = Modifier.padding(start = 8.dp).width(44.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // weight(1f) gives the name whatever width the fixed slots and buttons leave, and a
            // long name is cut to one line with an ellipsis.
            Text(
                text = channel.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Zeile gegriffen -> feine Bewegungs-Knöpfe rechts:
            // ganz nach oben, eine Position hoch/runter.
            if (isPicked) {
                // Each lambda is remembered per key and callback, so recomposition reuses it until
                // one of those changes.
                MoveTap(
                    "⤒",
                    remember(key, onMoveToTop) {
                        {
                            onMoveToTop(key)
                            // The key is stored after the callback runs, so zielOben always holds
                            // the last row sent to the top.
                            zielOben.value = key
                        }
                    },
                )
                // The Boolean is true for the ▲ button and false for the ▼ button.
                MoveTap("▲", remember(onMove, key) { { onMove(key, true) } })
                MoveTap("▼", remember(onMove, key) { { onMove(key, false) } })
            }
        }
    }
}
