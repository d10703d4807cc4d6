/*
 * Shows a full-screen list for reordering channels, where the caller owns the order. The screen
 * only tracks which channel is lifted, calls the move, move-to-top and reset callbacks with each
 * channel's favorite key, and redraws from whatever channels list it is given next. OK lifts or
 * drops a row. While a row is lifted, Up/Down or the on-screen arrows request single steps and
 * Left requests a jump to the top. A pending jump is remembered until the new list starts with
 * that key. The list then scrolls to its start and focuses the first row. Resetting needs two
 * confirming clicks.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus

/** Vollbild-Sortierung einer Senderliste. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelOrderScreen(
    title: String,
    channels: List<Channel>,
    eigeneReihenfolge: Boolean,
    onMove: (sender: String, up: Boolean) -> Unit,
    onMoveToTop: (sender: String) -> Unit,
    onReset: () -> Unit,
) {
    // Select-to-move: OK hebt einen Sender an, Hoch/Runter verschieben ihn,
    // erneutes OK legt ihn ab.
    var picked by remember { mutableStateOf<String?>(null) }
    // Two-step confirmation for the reset row: the first click arms it, the second calls onReset,
    // and losing focus disarms it.
    var reset by remember { mutableStateOf(false) }
    // Attached only to the row at index 0, so focusing it means focusing the first entry.
    val focusRequesterZurück = rememberAnfangsFokus()
    val listState = rememberLazyListState()
    // Built in the same order as channels and read by index below; picked stores a key, not a
    // position, so the lifted row stays lifted after it moves.
    val ordnungKeys = channels.map { it.favoriteKey }
    // Gesetzt, wenn der Sender per „Nach ganz oben" direkt an Position 0 landet.
    val scrollNachOben = remember { mutableStateOf<String?>(null) }
    // Sobald der Sender vorne steht: an den Listenanfang scrollen und den
    // ersten Eintrag fokussieren.
    LaunchedEffect(ordnungKeys.firstOrNull()) {
        // The effect restarts only when the first key changes; with no jump pending, an ordinary
        // move that changes the head does nothing here.
        val ziel = scrollNachOben.value ?: return@LaunchedEffect
        // If the head changed to some other channel, the target stays pending until it actually
        // arrives at position 0.
        if (ordnungKeys.firstOrNull() != ziel) return@LaunchedEffect
        listState.scrollToItem(0)
        // Any failure of the focus request is swallowed, so the pending target below is still
        // cleared.
        runCatching { focusRequesterZurück.requestFocus() }
        // Cleared only after the target reached the top, so later head changes do not scroll
        // again.
        scrollNachOben.value = null
    }

    Scaffold(topBar = { TopAppBar(title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 12.dp),
        ) {
            Text(
                text = if (picked != null) "Angehoben – Hoch/Runter verschiebt, Links: ganz nach oben, OK legt ab" else "OK hebt einen Sender an, danach mit Hoch/Runter verschieben",
                color = if (picked != null) accentOrange else textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // The reset row appears only while a custom order exists.
            if (eigeneReihenfolge) {
                FocusableRow(
                    onClick = {
                        if (reset) {
                            // Disarmed before calling onReset so the row goes back to its neutral
                            // label.
                            reset = false
                            onReset()
                        } else {
                            reset = true
                        }
                    },
                    modifier = Modifier.padding(bottom = 8.dp),
                    containerColor = if (reset) accentOrange.copy(alpha = 0.35f) else Color.Transparent,
                    onFocusChanged = { if (!it) reset = false },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.RestartAlt,
                            contentDescription = null,
                            tint = textSecondary,
                        )
                        Text(
                            if (reset) "Nochmal OK: Reihenfolge wirklich zurücksetzen" else "Reihenfolge des Anbieters wiederherstellen",
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
            }
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The index also selects the matching key from ordnungKeys.
                // Keyed by it, the lifted row keeps its focus when it moves.
                itemsIndexed(channels, key = { index, _ -> ordnungKeys[index] }) { index, channel ->
                    val key = ordnungKeys[index]
                    val angehoben = picked == key
                    // Clicking the lifted row drops it, and clicking any other row lifts that one
                    // instead, so at most one row is lifted.
                    FocusableRow(
                        onClick = { picked = if (angehoben) null else key },
                        modifier = (if (index == 0) Modifier.focusRequester(focusRequesterZurück) else Modifier)
                            .onPreviewKeyEvent { event ->
                                // Nur der angehobene Sender reagiert auf Hoch/Runter/Links.
                                if (!angehoben || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Returning true consumes the key so focus does not move. Other
                                // keys, and every key on rows that are not lifted, fall through to
                                // normal focus navigation.
                                when (event.key) {
                                    Key.DirectionUp -> {
                                        // true means one step up, false one step down.
                                        onMove(key, true)
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        onMove(key, false)
                                        true
                                    }
                                    Key.DirectionLeft -> {
                                        // Set before the callback so the effect already knows the
                                        // target when the reordered list arrives.
                                        scrollNachOben.value = key
                                        onMoveToTop(key)
                                        true
                                    }
                                    else -> false
                                }
                            },
                        containerColor = if (angehoben) accentOrange.copy(alpha = 0.35f) else Color.Transparent,
                    ) {
                        ChannelOrderRowContent(index, channel, angehoben, key, onMoveToTop, onMove, scrollNachOben)()
                    }
                }
            }
        }
    }
}

/**
 * A tappable arrow glyph; pointerInput is keyed on onTap so the tap detector restarts with the
 * current lambda, not one holding an outdated key.
 */
@Composable
fun MoveTap(symbol: String, onTap: () -> Unit) {
    Text(
        symbol,
        modifier = Modifier
            .pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) }
            .padding(horizontal = 12.dp),
        color = accentOrange,
        style = MaterialTheme.typography.titleMedium,
    )
}
