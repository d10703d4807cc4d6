/*
 * Lets the user reorder and prune a list of favorite keys with a remote, with touch controls as a
 * fallback. FavoritesEditScreen turns channels into labelled entries and hands them to the generic
 * SortierEditor. SortierEditor keeps a working copy of the keys, a highlight index and a grabbed
 * flag as Compose state. Key events, row taps and the back handler all change that state through
 * moveHighlighted and removeHighlighted, which keep the index inside the list. Nothing is handed
 * back until saveAndClose passes the working list to onSave and then calls onBack.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/**
 * Sort current favorites with the remote: up/down selects an entry,
 * OK grabs/drops it so up/down moves it, LEFT removes it. BACK saves.
 */
@Composable
fun FavoritesEditScreen(
    channels: List<Channel>,
    favoriteKeys: List<String>,
    onSave: (List<String>) -> Unit,
    onBack: () -> Unit,
    title: String = "Favoriten bearbeiten",
) {
    // Rebuilt only when the channels list changes. Each channel's favoriteKey is the identity that
    // the editor orders and saves.
    val entries = remember(channels) {
        channels.map { channel ->
            val base = channel.channelNumber?.let { "$it  ${channel.name}" } ?: channel.name
            SortierEintrag(
                key = channel.favoriteKey,
                name = base,
                logoUrl = channel.logoUrl,
            )
        }
    }
    // With nurBekannte set to true, favorite keys that match no channel are filtered out. They are
    // therefore also missing from the list handed to onSave.
    SortierEditor(
        eintraege = entries,
        favoriteKeys = favoriteKeys,
        onSave = onSave,
        onBack = onBack,
        title = title,
        wasVerschoben = "Kanal",
        leerText = "Noch keine Favoriten – Stern bei einem Kanal antippen",
        nurBekannte = true,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SortierEditor(
    eintraege: List<SortierEintrag>,
    favoriteKeys: List<String>,
    onSave: (List<String>) -> Unit,
    onBack: () -> Unit,
    title: String,
    wasVerschoben: String,
    leerText: String,
    nurBekannte: Boolean,
) {
    // Lookup from key to entry for labels. If two entries share a key, associateBy keeps the last
    // one.
    val nachSchluessel = remember(eintraege) { eintraege.associateBy { it.key } }
    // Optionally drop keys that no longer match a known entry.
    val orderedKeys = remember(favoriteKeys, nachSchluessel) {
        // Working copy of the order. It is reset to the filtered favoriteKeys whenever that
        // parameter changes, which discards any edits not yet saved.
        // Also when the entries change, so keys of entries that arrive later are not dropped.
        mutableStateOf(
            if (nurBekannte) favoriteKeys.filter { nachSchluessel.containsKey(it) } else favoriteKeys
        )
    }
    // Index into orderedKeys of the selected row. The key handlers and helpers keep it between 0
    // and lastIndex, or at 0 when the list is empty.
    val highlightIndex = remember { mutableIntStateOf(0) }
    // When true, up/down move the highlighted entry instead of the highlight, and LEFT removal is
    // ignored.
    val grabbed = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // The Column is the only focusable target, so it must hold focus for onKeyEvent to receive
    // remote keys. The same requester is also passed to RestoreOnResumeOrWake.
    LaunchedEffect(Unit) { focusRequester.requestFocusWhenReady() }
    focusRequester.RestoreOnResumeOrWake()
    // Keep a few rows above the highlighted entry visible.
    LaunchedEffect(highlightIndex.intValue) {
        // Highlight 5 scrolls to item 2, leaving three rows above it. Highlights 0 to 3 clamp to
        // item 0.
        listState.scrollToItem((highlightIndex.intValue - 3).coerceAtLeast(0))
    }

    BackHandler {
        // BACK while grabbed only drops the entry where it now sits. A second BACK saves and
        // leaves.
        if (grabbed.value) {
            grabbed.value = false
        } else {
            saveAndClose(orderedKeys, onSave, onBack)
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Only KeyDown events are handled. Returning true consumes the key, and any
                    // other key returns false so it passes on.
                    when (event.key) {
                        Key.DirectionUp -> {
                            if (grabbed.value) {
                                // While grabbed, the entry moves and the highlight follows it.
                                // Without grabbing, the highlight stops at the top row.
                                moveHighlighted(highlightIndex, orderedKeys, -1)
                            } else if (highlightIndex.intValue > 0) {
                                highlightIndex.intValue -= 1
                            }
                            true
                        }
                        Key.DirectionDown -> {
                            if (grabbed.value) {
                                moveHighlighted(highlightIndex, orderedKeys, 1)
                            } else if (highlightIndex.intValue < orderedKeys.value.lastIndex) {
                                highlightIndex.intValue += 1
                            }
                            true
                        }
                        Key.DirectionCenter, Key.Enter -> {
                            // Grabbing is refused on an empty list, so up/down never try to move a
                            // missing entry.
                            if (orderedKeys.value.isNotEmpty()) grabbed.value = !grabbed.value
                            true
                        }
                        Key.DirectionLeft -> {
                            // Removal only happens when nothing is grabbed, so an entry being
                            // moved cannot be deleted.
                            if (!grabbed.value) removeHighlighted(orderedKeys, highlightIndex)
                            true
                        }
                        else -> false
                    }
                },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hint text follows the grabbed flag, and wasVerschoben names the kind of item
                // being moved.
                Text(
                    text = if (grabbed.value) {
                        "$wasVerschoben wird verschoben – Hoch/Runter bewegt, OK/Zurück setzt ab"
                    } else {
                        "Hoch/Runter wählen · OK verschiebt · Links entfernt · Zurück speichert"
                    },
                    modifier = Modifier.weight(1f),
                    color = textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = "Speichern",
                    modifier = Modifier.pointerInput(orderedKeys.value) {
                        // Saves the current working order and closes, the same as BACK when
                        // nothing is grabbed.
                        detectTapGestures { saveAndClose(orderedKeys, onSave, onBack) }
                    },
                    color = accentGold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            if (orderedKeys.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(leerText, color = textSecondary)
                }
            } else {
                LazyColumn(state = listState) {
                    // Each row uses its key as a stable identity, so rows keep their identity
                    // while entries move.
                    itemsIndexed(orderedKeys.value, key = { _, key -> key }) { index, key ->
                        val eintrag = nachSchluessel[key]
                        val highlighted = index == highlightIndex.intValue
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (highlighted) Modifier.background(highlightGradient) else Modifier)
                                // A tap on the row selects it and drops a grab, so it never starts a move.
                                .pointerInput(index) {
                                    detectTapGestures(
                                        onTap = {
                                            highlightIndex.intValue = index
                                            grabbed.value = false
                                        },
                                    )
                                }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // If no entry exists for a key, which can only happen when nurBekannte
                            // is false, the raw key is shown instead.
                            Text(
                                text = eintrag?.name ?: key,
                                modifier = Modifier.weight(1f),
                                color = if (highlighted && grabbed.value) accentGold else Color.Unspecified,
                            )
                            RowAction("▲") {
                                // The row's index is made the highlight before each helper call,
                                // because the helpers always act on the highlighted position.
                                // Touch moves therefore need no grab.
                                highlightIndex.intValue = index
                                moveHighlighted(highlightIndex, orderedKeys, -1)
                            }
                            RowAction("▼") {
                                highlightIndex.intValue = index
                                moveHighlighted(highlightIndex, orderedKeys, 1)
                            }
                            RowAction("✕") {
                                highlightIndex.intValue = index
                                removeHighlighted(orderedKeys, highlightIndex)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Moves the highlighted entry one step and keeps the highlight on it. For [A,B,C] with highlight 2
 * and direction -1, the target is 1. removeAt(2) yields C, which is inserted at 1 to give [A,C,B],
 * and the highlight becomes 1. A target outside the indices leaves everything unchanged.
 */
private fun moveHighlighted(highlight: MutableIntState, order: MutableState<List<String>>, direction: Int) {
    val target = highlight.intValue + direction
    if (target !in order.value.indices) return
    // removeAt runs first as the argument of add, so target is an index into the list after
    // removal. Assigning a new list, rather than mutating the old one, is what lets Compose see
    // the change.
    order.value = order.value.toMutableList().apply { add(target, removeAt(highlight.intValue)) }
    highlight.intValue = target
}

private fun removeHighlighted(order: MutableState<List<String>>, highlight: MutableIntState) {
    if (order.value.isEmpty()) return
    order.value = order.value.toMutableList().apply { removeAt(highlight.intValue) }
    // Removing index 2 from [A,B,C] leaves [A,B] and clamps the highlight to 1. Removing the only
    // entry gives lastIndex -1, which coerceAtLeast lifts back to 0.
    highlight.intValue = highlight.intValue.coerceAtMost(order.value.lastIndex).coerceAtLeast(0)
}

private fun saveAndClose(order: MutableState<List<String>>, onSave: (List<String>) -> Unit, onBack: () -> Unit) {
    // onSave runs before onBack, so the order is handed over before the screen is left.
    onSave(order.value)
    onBack()
}

// Tappable symbol so rows can also be edited by touch.
@Composable
private fun RowAction(symbol: String, onTap: () -> Unit) {
    // pointerInput is keyed on onTap, so gesture detection restarts with each new callback and a
    // tap never calls a stale lambda.
    Text(
        text = symbol,
        color = accentGold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .pointerInput(onTap) { detectTapGestures { onTap() } }
            .padding(horizontal = 12.dp),
    )
}

/**
 * Created once at file level and shared as the background of every highlighted row.
 */
private val highlightGradient = Brush.verticalGradient(listOf(Color(0xFF0D1B2E), Color(0xFF1E3A5F)))
