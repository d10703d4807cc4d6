/*
 * Renders the category overview: a header with the title, the filter toggle and optional search,
 * then a narrow lazy list. The list starts with fixed rows for favorites, extra favorite
 * collections, newest and recently watched, followed by the categories with their counts. The
 * screen holds no data of its own: the caller passes lists, counts and the edit-mode and filter
 * flags, and every tap is reported back through the callbacks. In edit mode the fixed rows and
 * search are hidden and all categories are listed so the filter set can be changed. Two focus
 * requesters and one shared list state decide which row gets focus and where the list is scrolled
 * when the screen opens or resumes.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.R
import de.mireria.iptvplayer.ui.components.CollapsibleSearch
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.HandyChip
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.backgroundDark
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/**
 * Category entries are pairs of name and count. The names serve as lazy-list keys and are matched
 * against selectedFilter and lastSelectedCategory, so they must be unique and must not equal the
 * fixed keys favorites, newest or recent, because duplicate keys make LazyColumn throw.
 */
@Composable
fun CategoryListScreen(
    isLoading: Boolean,
    errorMessage: String?,
    categories: List<Pair<String, Int>>,
    selectedFilter: Set<String>,
    editMode: Boolean,
    onToggleEditMode: () -> Unit,
    onToggleCategoryFilter: (String) -> Unit,
    onClearFilter: () -> Unit,
    onPreselectGermany: () -> Unit,
    favoritesCount: Int? = null,
    lastSelectedCategory: String? = null,
    onCategorySelected: (String) -> Unit,
    onFavoritesSelected: () -> Unit = {},
    extraFavoritesLabels: List<String> = emptyList(),
    extraFavoritesCounts: List<Int> = emptyList(),
    onExtraFavoritesSelected: (Int) -> Unit = {},
    newestCount: Int? = null,
    onNewestSelected: () -> Unit = {},
    recentCount: Int? = null,
    onRecentSelected: () -> Unit = {},
    showSearch: Boolean = false,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onSearchSubmit: () -> Unit = {},
    onHandySuche: (() -> Unit)? = null,
) {
    // An empty filter means no filtering. Edit mode always shows the full list so hidden
    // categories can be switched back on; outside it, only names in selectedFilter remain, in the
    // original order of categories.
    val visibleCategories =
        if (editMode || selectedFilter.isEmpty()) categories else categories.filter { (name, _) -> name in selectedFilter }

    val topFocusRequester = remember { FocusRequester() }
    // Favoriten-Zeile nur außerhalb des Bearbeitungsmodus und wenn eine Anzahl bekannt ist.
    val showFavoritesRow = !editMode && favoritesCount != null
    // Extra collections depend only on having labels; their counts are a separate list handed
    // through unchanged.
    val showExtraFavoritesRows = !editMode && extraFavoritesLabels.isNotEmpty()
    val showNewestRow = !editMode && newestCount != null
    // Newest is shown even with a count of 0, while recently watched is hidden when its count is
    // null or 0.
    val showRecentRow = !editMode && (recentCount ?: 0) > 0

    // Fokusziel für die zuletzt geöffnete Kategorie.
    val restoreFocusRequester = remember { FocusRequester() }
    // This is an index within visibleCategories, not within the lazy list. It is -1 when nothing
    // was selected before, in edit mode, or when the last category is filtered out of the visible
    // list.
    val restoreIndex =
        if (lastSelectedCategory != null && !editMode) visibleCategories.indexOfFirst { it.first == lastSelectedCategory } else -1
    // Number of list items placed before the first category, counted in the same order the
    // LazyColumn emits them; a fixed row added without being counted here would shift the restore
    // scroll.
    val leadingRows = (if (showFavoritesRow) 1 else 0) + (if (showExtraFavoritesRows) extraFavoritesLabels.size else 0) +
            (if (showNewestRow) 1 else 0) + (if (showRecentRow) 1 else 0)

    // Shared by the LazyColumn, the resume handler and the initial focus effect, so every scroll
    // call acts on the same list.
    val listState = rememberLazyListState()

    // Beim Fortsetzen oder Aufwachen an den Listenanfang scrollen und den oberen Fokus wiederherstellen.
    topFocusRequester.RestoreOnResumeOrWake { listState.scrollToItem(0) }

    // The splash image fills the box behind the content column, cropped to fill and drawn at 75
    // percent opacity.
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.bg_splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.75f,
        )

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the remaining width so a long title is ellipsized instead of pushing the
            // buttons out of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    text = if (editMode) "Sichtbare Kategorien wählen" else "Kategorien",
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // orangefarbener Akzentstreifen unter dem Titel
                Box(
                    Modifier.padding(top = 6.dp).size(width = 40.dp, height = 3.dp).background(accentOrange),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The preselect and clear buttons exist only in edit mode, and clear appears only
                // while a filter is set.
                if (editMode) {
                    TvKnopf(onClick = onPreselectGermany) { Text("Deutschland vorauswählen") }
                    if (selectedFilter.isNotEmpty()) TvKnopf(onClick = onClearFilter) { Text("Alle anzeigen") }
                }
                // Holds the focus state of the filter button, reported through fokusRahmen, and is
                // used to pick the icon tint below.
                var filterFokus by remember { mutableStateOf(false) }
                IconButton(
                    onClick = onToggleEditMode,
                    modifier = Modifier.fokusRahmen(CircleShape, ringfarbe = accentGold, beiFokus = { filterFokus = it }),
                ) {
                    // Check ends edit mode and the filter icon starts it; both call the same
                    // toggle.
                    Icon(
                        imageVector = if (editMode) Icons.Filled.Check else Icons.Filled.FilterList,
                        contentDescription = if (editMode) "Fertig" else "Kategorien filtern",
                        tint = when {
                            // Focus takes priority over filter state: a focused button uses
                            // backgroundDark, an active filter uses teal, and otherwise the
                            // secondary text colour is used.
                            filterFokus -> backgroundDark
                            selectedFilter.isNotEmpty() -> accentTeal
                            else -> textSecondary
                        },
                    )
                }
                // Handy-Suche nur auf breiten Bildschirmen (ab 720dp).
                if (showSearch && !editMode && onHandySuche != null && LocalConfiguration.current.screenWidthDp >= 720) {
                    // All four conditions must hold; for example, at 600 dp width only the search
                    // field appears.
                    Spacer(Modifier.width(8.dp))
                    HandyChip(aktiv = false, onClick = onHandySuche)
                }
                // The search field follows the same showSearch and edit-mode conditions but needs
                // no minimum width and no handler.
                if (showSearch && !editMode) {
                    CollapsibleSearch(
                        query = searchQuery,
                        onQueryChange = onSearchQueryChange,
                        modifier = Modifier.padding(start = 4.dp),
                        onSearchSubmit = onSearchSubmit,
                    )
                }
            }
        }

        when {
            // Loading takes precedence over an error message; the list and its focus effect are
            // composed only when neither applies.
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            errorMessage != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(errorMessage, style = MaterialTheme.typography.bodyMedium)
            }
            else -> {
                // Zur zuletzt geöffneten Kategorie scrollen und sie fokussieren; ohne Vorwahl
                // erhält die oberste Zeile den Fokus.
                // Keyed on Unit, so the effect runs once each time this branch enters composition,
                // for example when loading finishes; later changes to restoreIndex do not restart
                // it.
                LaunchedEffect(Unit) {
                    if (restoreIndex >= 0) {
                        // Scrolls so that two items sit above the target. Example: with favorites
                        // and newest shown, leadingRows is 2; a restoreIndex of 5 puts the
                        // category at lazy item 7 and scrolls to item 5. With no leading rows and
                        // a restoreIndex of 0, the value -2 is clamped to 0.
                        listState.scrollToItem((leadingRows + restoreIndex - 2).coerceAtLeast(0))
                        // Focus is asked for only after the suspending scroll returns, so the
                        // target row is already in view.
                        restoreFocusRequester.requestFocusWhenReady()
                    } else {
                        topFocusRequester.requestFocusWhenReady()
                    }
                }
                // The list takes 37 percent of the width and the full height, and the fixed rows
                // and categories share one 10 dp spacing.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxWidth(0.37f).fillMaxHeight(),
                    contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Whenever this row is shown, it owns topFocusRequester.
                    if (showFavoritesRow) {
                        // "Favoriten" als oberster Knoten; hier startet der Fokus.
                        item(key = "favorites") {
                            FocusableRow(
                                onClick = onFavoritesSelected,
                                modifier = Modifier.focusRequester(topFocusRequester),
                                containerColor = accentTeal.copy(alpha = 0.18f),
                            ) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Filled.Star, contentDescription = null, tint = accentTeal)
                                        Text("Favoriten", modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleMedium)
                                    }
                                    // The row is only shown when favoritesCount is non-null, so
                                    // the fallback of 0 only satisfies the type.
                                    CountBadge(favoritesCount ?: 0)
                                }
                            }
                        }
                    }

                    // Zusätzliche Favoriten-Sammlungen als eigene Zeilen.
                    if (showExtraFavoritesRows) {
                        // Keys use the position, so a row's identity is tied to its index rather
                        // than its label. Each row receives the full label list, showFavoritesRow
                        // and topFocusRequester along with its own index.
                        itemsIndexed(extraFavoritesLabels, key = { i, _ -> "extra_favorites_$i" }) { i, label ->
                            ExtraFavoriteRow(
                                index = i,
                                label = label,
                                extraFavoritesLabels = extraFavoritesLabels,
                                showFavoritesRow = showFavoritesRow,
                                topFocusRequester = topFocusRequester,
                                onExtraFavoritesSelected = onExtraFavoritesSelected,
                                extraFavoritesCounts = extraFavoritesCounts,
                            )
                        }
                    }

                    if (showNewestRow) {
                        // "Neueste" erhält den Standard-Fokus nur, wenn keine Favoriten-Zeilen davor stehen.
                        item(key = "newest") {
                            // Example: with favoritesCount null and no extra labels, this row
                            // holds topFocusRequester and receives the default focus.
                            FocusableRow(
                                onClick = onNewestSelected,
                                modifier = if (showFavoritesRow || showExtraFavoritesRows) Modifier else Modifier.focusRequester(topFocusRequester),
                                containerColor = accentOrange.copy(alpha = 0.18f),
                            ) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Filled.NewReleases, contentDescription = null, tint = accentOrange)
                                        Text("Neueste", modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleMedium)
                                    }
                                    CountBadge(newestCount ?: 0)
                                }
                            }
                        }
                    }

                    if (showRecentRow) {
                        // Zuletzt angesehene Sender.
                        item(key = "recent") {
                            // This row attaches no focus requester, so it is reached only by
                            // moving focus from neighbouring rows.
                            FocusableRow(
                                onClick = onRecentSelected,
                                containerColor = accentTeal.copy(alpha = 0.14f),
                            ) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Filled.History, contentDescription = null, tint = accentTeal)
                                        Text("Zuletzt angesehen", modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleMedium)
                                    }
                                    CountBadge(recentCount ?: 0)
                                }
                            }
                        }
                    }

                    // Categories are keyed by name, so focus and scroll position follow a category
                    // even when the filter changes the list around it. Each row receives
                    // restoreIndex, restoreFocusRequester and the same row flags that make up
                    // leadingRows.
                    itemsIndexed(visibleCategories, key = { _, (name, _) -> name }) { index, (name, count) ->
                        CategoryRow(
                            index = index,
                            category = name to count,
                            visibleCategories = visibleCategories,
                            selectedFilter = selectedFilter,
                            showFavoritesRow = showFavoritesRow,
                            showExtraFavoritesRows = showExtraFavoritesRows,
                            showNewestRow = showNewestRow,
                            showRecentRow = showRecentRow,
                            restoreIndex = restoreIndex,
                            restoreFocusRequester = restoreFocusRequester,
                            topFocusRequester = topFocusRequester,
                            editMode = editMode,
                            onToggleCategoryFilter = onToggleCategoryFilter,
                            onCategorySelected = onCategorySelected,
                        )
                    }
                }
            }
        }
    }
    }
}

/** Dezente Zähl-Kapsel für Zeilen mit fester Bedeutung ("Favoriten", "Neueste"). */
@Composable
fun CountBadge(count: Int) {
    // A translucent secondary-colour pill with a circle shape and horizontal padding. The single
    // line without wrapping keeps a count such as 1234 on one line.
    Box(
        modifier = Modifier
            .background(textSecondary.copy(alpha = 0.18f), CircleShape)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(
            count.toString(),
            style = MaterialTheme.typography.labelLarge,
            color = textSecondary,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** Eine Zeile je zusätzlicher Favoriten-Sammlung; die erste erhält den Start-Fokus, wenn keine Favoriten-Zeile davor steht. */
@Composable
private fun ExtraFavoriteRow(
    index: Int,
    label: String,
    extraFavoritesLabels: List<String>,
    showFavoritesRow: Boolean,
    topFocusRequester: FocusRequester,
    onExtraFavoritesSelected: (Int) -> Unit,
    extraFavoritesCounts: List<Int>,
) {
    FocusableRow(
        onClick = ExtraFavoritesSelectedCallback(onExtraFavoritesSelected, index),
        modifier = if (index == 0 && !showFavoritesRow) Modifier.focusRequester(topFocusRequester) else Modifier,
        containerColor = accentGold.copy(alpha = 0.14f),
        content = { ExtraFavoriteRowContent(extraFavoritesCounts, index, label)() },
    )
}

/**
 * Eine Kategorie mit Anzahl. Im Bearbeitungsmodus schaltet OK (oder das Kästchen) ihre
 * Sichtbarkeit um, sonst öffnet es die Kategorie.
 */
@Composable
private fun CategoryRow(
    index: Int,
    category: Pair<String, Int>,
    visibleCategories: List<Pair<String, Int>>,
    selectedFilter: Set<String>,
    showFavoritesRow: Boolean,
    showExtraFavoritesRows: Boolean,
    showNewestRow: Boolean,
    showRecentRow: Boolean,
    restoreIndex: Int,
    restoreFocusRequester: FocusRequester,
    topFocusRequester: FocusRequester,
    editMode: Boolean,
    onToggleCategoryFilter: (String) -> Unit,
    onCategorySelected: (String) -> Unit,
) {
    val (name, count) = category
    // Without fixed rows above, the first category takes the start focus.
    val ersteZeile = index == 0 && !showFavoritesRow && !showExtraFavoritesRows && !showNewestRow && !showRecentRow
    var modifier: Modifier = Modifier
    if (ersteZeile) modifier = modifier.focusRequester(topFocusRequester)
    if (index == restoreIndex) modifier = modifier.focusRequester(restoreFocusRequester)
    FocusableRow(
        onClick = CategorySelectionAction(editMode, onToggleCategoryFilter, name, onCategorySelected),
        modifier = modifier,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // Checked names are the ones shown outside edit mode; none checked shows all.
                if (editMode) Checkbox(
                    checked = name in selectedFilter,
                    onCheckedChange = CategoryFilterToggle(onToggleCategoryFilter, name),
                )
                Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            CountBadge(count)
        }
    }
}
