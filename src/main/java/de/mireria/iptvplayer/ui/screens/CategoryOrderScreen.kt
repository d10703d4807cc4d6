/*
 * Shows an ordered list of entries that the user rearranges, either with the remote or by tapping
 * arrows. A single state, pickedCategory, holds the name of the lifted entry; pressing OK on an
 * entry sets or clears it, and the hint text and entry colours follow it. Moves are not done here.
 * When focus lands on another entry while one is lifted, CategoryFocusListener reports the
 * direction to onMove, and the arrow taps call onMove directly. So the shown order changes only
 * through the categories the caller passes back in.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus

/**
 * Reihenfolge verschiebbarer Einträge.
 *
 * Bedienung per Fernbedienung: OK/Enter hebt einen Eintrag an (orange), mit Hoch/Runter wird er
 * verschoben ([onMove]); ein zweites OK legt ihn ab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CategoryOrderScreen(
    title: String,
    categories: List<String>,
    onMove: (category: String, up: Boolean) -> Unit,
) {
    // Holds the lifted entry by name, not by index, so null means nothing is lifted and every
    // entry with an equal name counts as lifted.
    val pickedCategory = remember { mutableStateOf<String?>(null) }
    // Attached below only to the item at index 0, so an empty list attaches it to nothing.
    val anfangsFokus = rememberAnfangsFokus()
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(title) })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (pickedCategory.value != null) {
                    "Angehoben – mit Hoch/Runter verschieben, OK legt ab"
                } else {
                    "OK hebt einen Eintrag an, danach mit Hoch/Runter verschieben"
                },
                modifier = Modifier.padding(bottom = 12.dp),
                color = if (pickedCategory.value != null) accentOrange else textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // No key is given, so the remembered FocusRequester belongs to the list position
                // rather than to the name shown there.
                itemsIndexed(categories) { index, name ->
                    val focusRequester = remember { FocusRequester() }
                    val isPicked = pickedCategory.value == name
                    // Only index 0 gets the extra requester; every other item gets a plain
                    // Modifier through the let/elvis in the chain below.
                    val ersterEintrag = if (index == 0) anfangsFokus else null
                    Surface(
                        onClick = {
                            if (isPicked) {
                                // A second OK drops the entry; with pickedCategory null the focus
                                // listener returns early, so Up/Down then only navigates.
                                pickedCategory.value = null
                            } else {
                                pickedCategory.value = name
                                // Gives this entry focus, mainly after a touch click, so the next
                                // Up/Down moves focus off it to a neighbour, which the listener
                                // turns into a move.
                                focusRequester.requestFocus()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(ersterEintrag?.let { Modifier.focusRequester(it) } ?: Modifier)
                            .focusRequester(focusRequester)
                            // Fokuswechsel auf einen anderen Eintrag verschiebt den angehobenen
                            .onFocusChanged(
                                CategoryFocusListener(name, categories, index, onMove, pickedCategory)
                            ),
                        color = if (isPicked) accentOrange.copy(alpha = 0.20f) else Color.Transparent
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = name,
                                modifier = Modifier.weight(1f),
                                color = if (isPicked) accentOrange else Color.Unspecified
                            )
                            // Touch path: lifts this entry and moves it up one step at once,
                            // without going through focus.
                            MoveAction(
                                symbol = "↑",
                                onTap = {
                                    pickedCategory.value = name
                                    onMove(name, true)
                                }
                            )
                            // Same as above, with false for down.
                            MoveAction(
                                symbol = "↓",
                                onTap = {
                                    pickedCategory.value = name
                                    onMove(name, false)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Arrow glyph that reacts to taps only through pointerInput, so it is not a focus target for the
 * remote.
 */
@Composable
private fun MoveAction(symbol: String, onTap: () -> Unit) {
    Text(
        text = symbol,
        modifier = Modifier
            .pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) }
            .padding(horizontal = 12.dp),
        color = accentOrange,
        style = MaterialTheme.typography.titleMedium,
    )
}
