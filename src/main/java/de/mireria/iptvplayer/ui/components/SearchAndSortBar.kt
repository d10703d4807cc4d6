/*
 * Provides list sorting and search helpers plus the compact sort and search bar built from them.
 * sortedByMode orders any list by a case-insensitive name or by a timestamp, and fuzzyContains
 * decides whether an entry matches the query. SearchAndSortBar keeps no state of its own: the
 * caller owns query and sortMode, passes them in, and gets changes back through the callbacks.
 * CollapsibleSearch reports its focus to SearchFocusTracker, and the chips track their own focus
 * through fokusRahmen to pick their text color.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.backgroundDark
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.util.SearchFocusTracker

val searchClearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Suche leeren",
    )
}

/**
 * Compiled once at file level and reused on every call; a leading whitespace run still yields an
 * empty first element, which is why the split results are filtered.
 */
private val WORD_SPLIT_REGEX = "\\s+".toRegex()

/**
 * Sortiert die Einträge nach dem aktuellen [sortMode].
 */
fun <T> List<T>.sortedByMode(
    sortMode: SortMode,
    name: (T) -> String,
    addedAt: (T) -> Long,
): List<T> = when (sortMode) {
    // Compares lowercased names, so "apple" sorts before "Banana" instead of after it.
    SortMode.NameAsc  -> nachNamen(name)
    // asReversed reverses the ascending result, so entries with equal names appear in the opposite
    // of their ascending order.
    SortMode.NameDesc -> nachNamen(name).asReversed()
    // Swapping a and b in the comparison sorts timestamps descending, e.g. 100, 300, 200 becomes
    // 300, 200, 100.
    SortMode.Newest   -> sortedWith { a, b -> compareValues(addedAt(b), addedAt(a)) }
    SortMode.Oldest   -> sortedWith { a, b -> compareValues(addedAt(a), addedAt(b)) }
}

/**
 * Computes each lowercase key once per element instead of once per comparison; sortedBy is stable,
 * so entries with equal keys keep their input order.
 */
private fun <T> List<T>.nachNamen(name: (T) -> String): List<T> =
    map { it to name(it).lowercase() }.sortedBy { it.second }.map { it.first }

/**
 * Fuzzy-Suchfilter: Ein Begriff passt, wenn er direkt im [text] enthalten ist
 * oder jedes seiner Wörter als ganzes Wort im [text] vorkommt, in beliebiger Reihenfolge.
 */
fun fuzzyContains(text: String, query: String): Boolean {
    // A blank query matches every entry, so an empty search field shows the whole list.
    if (query.isBlank()) return true

    val normalizedText = text.lowercase()
    // Only the query is trimmed, so trailing spaces typed in the field do not stop the substring
    // fast path from matching.
    val normalizedQuery = query.trim().lowercase()

    // direkter Fast-Path
    if (normalizedText.contains(normalizedQuery)) return true

    // Fuzzy: jedes Suchwort muss als ganzes Wort irgendwo stehen
    val queryWords = normalizedQuery.split(WORD_SPLIT_REGEX).filter { it.isNotBlank() }
    val textWords = normalizedText.split(WORD_SPLIT_REGEX).filter { it.isNotBlank() }

    if (queryWords.isEmpty()) return false

    // Each query word must equal a whole text word after trailing punctuation is stripped. For
    // example, text "Der Herr der Ringe: Die Gefährten" and query "ringe herr" fail the substring
    // check, but "ringe:" trims to "ringe" and "herr" is present, so the result is true. Leading
    // punctuation is not stripped, so "(ringe" would not match "ringe".
    return queryWords.all { qWord ->
        textWords.any { tWord ->
            tWord.trimEnd(*charArrayOf('.', ',', ':', ';', '!', '?')) == qWord.trimEnd(*charArrayOf('.', ',', ':', ';', '!', '?'))
        }
    }
}

/**
 * Kompakte Such- und Sortierleiste für Serien- oder Filmlisten.
 *
 * - Such-Input ist komprimiert (klappt sich aus bei Fokus oder Eingabe).
 * - Sortieroptionen als SortChips.
 */
@Composable
fun SearchAndSortBar(
    query: String,
    onQueryChange: (String) -> Unit,
    sortMode: SortMode,
    onSortModeChange: (SortMode) -> Unit,
    modifier: Modifier = Modifier,
    handySucheAktiv: Boolean = false,
    onHandySuche: (() -> Unit)? = null
) {
    // Sort chips sit at the left, and the weighted spacer pushes the optional phone chip and the
    // search field to the right edge.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Sortierchips
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip shows as selected only when sortMode equals its mode. A click only reports
            // that mode, so the highlight moves only after the caller passes the new sortMode back
            // in.
            SortChip(
                label = "A–Z",
                selected = sortMode == SortMode.NameAsc,
                onClick = { onSortModeChange(SortMode.NameAsc) }
            )
            SortChip(
                label = "Z–A",
                selected = sortMode == SortMode.NameDesc,
                onClick = { onSortModeChange(SortMode.NameDesc) }
            )
            SortChip(
                label = "Neueste",
                selected = sortMode == SortMode.Newest,
                onClick = { onSortModeChange(SortMode.Newest) }
            )
            SortChip(
                label = "Älteste",
                selected = sortMode == SortMode.Oldest,
                onClick = { onSortModeChange(SortMode.Oldest) }
            )
        }

        // Takes all remaining width, so it shrinks while the search field animates wider.
        Spacer(Modifier.weight(1f))

        // Handy-Suche — nur am Tablet (width >= 720dp) und nur wenn gewünscht
        if (onHandySuche != null && LocalConfiguration.current.screenWidthDp >= 720) {
            // Shown only when a callback is given and the screen is at least 720dp wide. On
            // narrower screens handySucheAktiv has no visible effect.
            HandyChip(aktiv = handySucheAktiv, onClick = onHandySuche)
            Spacer(Modifier.width(8.dp))
        }

        CollapsibleSearch(
            query = query,
            onQueryChange = onQueryChange
        )
    }
}

/**
 * Renders a phone search chip. The icon and label color is chosen in priority order: focused, then
 * active, then inactive.
 */
@Composable
fun HandyChip(
    aktiv: Boolean,
    onClick: () -> Unit
) {
    var fokussiert by remember { mutableStateOf(false) }

    val farbe = if (fokussiert) backgroundDark else if (aktiv) accentGold else textSecondary

    Row(
        modifier = Modifier
            // Bei aktiver Handy-Suche darf der Fokus nicht nach rechts wandern
            .focusProperties {
                // While active, a D-pad move to the right is cancelled, so focus cannot go from
                // this chip to the search field beside it.
                if (aktiv) right = FocusRequester.Cancel
            }
            .fokusRahmen(RoundedCornerShape(8.dp), ringfarbe = accentGold, beiFokus = { fokussiert = it })
            .background(
                if (aktiv) accentGold.copy(alpha = 0.28f) else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .border(
                1.dp,
                if (aktiv) accentGold else textSecondary.copy(alpha = 0.4f),
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.PhoneAndroid,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = farbe
        )
        Text(
            text = "Am Handy",
            color = farbe,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Suchfeld, das bei Fokus / Eingabe expandiert.
 *
 * Informiert [SearchFocusTracker] über Fokusänderungen.
 */
@Composable
fun CollapsibleSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onSearchSubmit: () -> Unit = {},
    expandedWidth: Dp = 260.dp,
    collapsedWidth: Dp = 56.dp
) {
    // Set by onFocusChanged on the text field, and it drives both the width and the tracker.
    var isFocused by remember { mutableStateOf(false) }

    // Erweitert sich auch bei Eingabe, damit man Platz zum Tippen hat
    val expanded = isFocused || query.isNotEmpty()
    // Animates between the collapsed and expanded widths; the field stays expanded while it holds
    // text, even without focus.
    val width by animateDpAsState(
        targetValue = if (expanded) expandedWidth else collapsedWidth,
        label = "searchWidth"
    )

    // Fokuszustand des Suchfelds an den Tracker melden; beim Verlassen zurücksetzen
    DisposableEffect(isFocused) {
        // Each time isFocused changes, the previous effect's onDispose runs before this call. If
        // the field leaves composition while focused, onDispose clears the tracker so it does not
        // stay stuck at true.
        SearchFocusTracker.setFocused(isFocused)
        onDispose {
            if (isFocused) SearchFocusTracker.setFocused(false)
        }
    }

    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .width(width)
            .onFocusChanged { isFocused = it.isFocused },
        placeholder = {
            if (expanded) {
                // The placeholder is hidden when collapsed, because the collapsed field shows only
                // the leading icon, which then carries the "Suchen" description.
                Text("Suchen…")
            }
        },
        leadingIcon = {
            Icon(
                Icons.Filled.Search,
                contentDescription = if (expanded) null else "Suchen"
            )
        },
        trailingIcon = {
            if (expanded && query.isNotEmpty()) {
                // Clearing calls onQueryChange(""); the field then collapses unless it still has
                // focus.
                IconButton(
                    onClick = { onQueryChange("") },
                    modifier = Modifier.fokusRahmen(CircleShape, ringfarbe = accentGold)
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Suche löschen")
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearchSubmit() }),
        singleLine = true
    )
}

/**
 * Uses the same focus-first color rule as HandyChip, but sets no limit on focus movement.
 */
@Composable
private fun SortChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    var fokussiert by remember { mutableStateOf(false) }

    // Background and border depend only on selection; only the text color also reacts to focus.
    val bg = if (selected) accentGold.copy(alpha = 0.28f) else Color.Transparent
    val border = if (selected) accentGold else textSecondary.copy(alpha = 0.4f)
    val textColor = if (fokussiert) backgroundDark else if (selected) accentGold else textSecondary

    Box(
        modifier = Modifier
            .fokusRahmen(RoundedCornerShape(8.dp), ringfarbe = accentGold, beiFokus = { fokussiert = it })
            .background(bg, RoundedCornerShape(8.dp))
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = textColor,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
