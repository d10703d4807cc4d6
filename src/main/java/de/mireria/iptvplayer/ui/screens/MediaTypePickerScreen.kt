/*
 * Turns a held horizontal drag into focus moves across four slots by updating a shared
 * MutableIntState and requesting focus on the matching FocusRequester.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.R
import de.mireria.iptvplayer.data.model.LineStand
import de.mireria.iptvplayer.ui.components.FocusableTile
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.statusGreen
import de.mireria.iptvplayer.ui.util.ablaufZeile
import de.mireria.iptvplayer.ui.util.AblaufStufe

/**
 * Startseite einer Line: vier Kacheln Live-TV, Filme, Serien und Einstellungen, darüber Name und
 * Stand der Line, ein abgelehnter Verbindungsversuch und das Aktualisieren der Kataloge.
 * [tabIndex] ist die Kachel, die zuerst den Fokus bekommt.
 */
@Composable
fun MediaTypePickerScreen(
    onLive: () -> Unit,
    onVod: () -> Unit,
    onSeries: () -> Unit,
    onMenu: () -> Unit,
    deniedMessage: String?,
    onRefresh: () -> Unit,
    refreshing: Boolean,
    lineName: String?,
    stand: LineStand?,
    tabIndex: Int,
) {
    val kacheln = listOf(
        Triple("Live-TV", R.drawable.tile_live_tv, onLive),
        Triple("Filme", R.drawable.tile_filme, onVod),
        Triple("Serien", R.drawable.tile_serien, onSeries),
        Triple("Einstellungen", R.drawable.tile_einstellungen, onMenu),
    )
    val focusRequesters = remember { List(kacheln.size) { FocusRequester() } }
    val focusedIndex = remember { mutableIntStateOf(tabIndex) }
    LaunchedEffect(Unit) { runCatching { focusRequesters[tabIndex].requestFocus() } }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(lineName.orEmpty(), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            if (refreshing) CircularProgressIndicator()
            TvKnopf(onClick = onRefresh, enabled = !refreshing) { Text("Aktualisieren") }
        }
        if (lineName != null && stand != null) {
            ablaufZeile(lineName, stand, System.currentTimeMillis())?.let { zeile ->
                Text(
                    zeile.text,
                    color = when (zeile.stufe) {
                        AblaufStufe.Ruhig -> statusGreen
                        AblaufStufe.Bald, AblaufStufe.Vorbei -> accentOrange
                    },
                )
            }
        }
        deniedMessage?.let { Text(it, color = accentOrange) }
        Row(
            modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
                awaitEachGesture { awaitHorizontalDrag(40f, focusedIndex, focusRequesters) }
            },
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            kacheln.forEachIndexed { index, (titel, bild, onClick) ->
                FocusableTile(
                    onClick = onClick,
                    modifier = Modifier.weight(1f).focusRequester(focusRequesters[index]),
                    onFocusChanged = { if (it) focusedIndex.intValue = index },
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(
                            painter = painterResource(bild),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                            contentScale = ContentScale.Crop,
                        )
                        Text(titel, modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}

/** Advances the focused index one slot per [threshold] px of horizontal travel while the pointer is held. */
private suspend fun AwaitPointerEventScope.awaitHorizontalDrag(
    threshold: Float,
    focusedIndexHolder: MutableIntState,
    focusRequesters: List<FocusRequester>,
) {
    // Initial pass and requireUnconsumed = false let the drag start even when child elements
    // handle or consume the press.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var accumulated = 0f
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break  // released or gesture lost
        accumulated += change.positionChange().x
        val steps = when {
            accumulated <= -threshold -> 1   // leftwards → next index
            accumulated >= threshold -> -1   // rightwards → previous index
            else -> 0
        }
        if (steps != 0) {
            // Resetting drops any overshoot: with threshold 40, moves of -25 then -20 sum to -45,
            // giving one step forward, and the extra 5 px is lost.
            accumulated = 0f
            // Clamped to 0..3, so a step past either end leaves the index unchanged.
            val next = (focusedIndexHolder.intValue + steps).coerceIn(0, 3)
            focusedIndexHolder.intValue = next
            focusRequesters.getOrNull(next)?.requestFocus()
            // Only events that trigger a step are consumed, so smaller moves still reach later
            // passes.
            change.consume()
        }
    }
}
