/*
 * Shows a grid of series posters on a background photo, taking its items from a `SeriesUiState`,
 * and handles the empty, error and loading cases. For loaded data, the category filter runs once
 * per item list. The search query, sort mode or an explicit order then yield the `visible` list,
 * which feeds both the grid and several effects. Several focus requesters are attached to specific
 * tiles so D-pad focus lands in a sensible place: on the last opened series, on the first tile, or
 * on a neighbour after a history entry is deleted. When the caller supplies `onRemoveFromRecent`
 * and `onClearRecent`, the screen acts as the history view and shows delete buttons and a two-step
 * clear control.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.components.FocusableTile
import de.mireria.iptvplayer.ui.components.HandySuchePanel
import de.mireria.iptvplayer.ui.components.RecentListControls
import de.mireria.iptvplayer.ui.components.SearchAndSortBar
import de.mireria.iptvplayer.ui.components.SortMode
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.components.fuzzyContains
import de.mireria.iptvplayer.ui.components.handySucheFensterBreite
import de.mireria.iptvplayer.ui.components.sortedByMode
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.statusGreen
import de.mireria.iptvplayer.ui.theme.surfaceVariantDark
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady
import de.mireria.iptvplayer.util.ColorKeyEvents
import kotlinx.coroutines.delay

/**
 * Renders one series category or the history list. `filter` selects the category, and
 * `explicitOrder` (when non-null) replaces the user's sort mode. `lastSelectedId` decides where
 * focus returns, and `nurMitSuchbegriff` hides every item until a query is typed.
 */
@Composable
fun SeriesListScreen(
    state: SeriesUiState,
    filter: (SeriesItem) -> Boolean,
    line: Line?,
    favorites: List<String> = emptyList(),
    onToggleFavorite: (SeriesItem) -> Unit = {},
    startedSeriesIds: Set<String> = emptySet(),
    explicitOrder: List<String>? = null,
    onRemoveFromRecent: ((SeriesItem) -> Unit)? = null,
    onClearRecent: (() -> Unit)? = null,
    lastSelectedId: String? = null,
    initialSortMode: SortMode = SortMode.NameAsc,
    onSortModeChanged: (SortMode) -> Unit = {},
    initialSearchQuery: String = "",
    handySucheBeimStart: Boolean = false,
    /** Verlauf: Liste startet leer, bis ein Suchbegriff eingegeben ist. */
    nurMitSuchbegriff: Boolean = false,
    onSeriesSelected: (SeriesItem) -> Unit,
) {
    // Holds the most recently focused series for the green colour key. A tile losing focus keeps
    // the old value, so the key still acts on the last focused tile.
    val previewedSeries = remember { mutableStateOf<SeriesItem?>(null) }
    // Zweistufiges Leeren: der erste Klick bewaffnet, erst der zweite leert.
    var clearArmed by remember { mutableStateOf(false) }
    // A short status message shown by RecentListControls; it is null when nothing is shown.
    val feedback = remember { mutableStateOf<String?>(null) }
    // Keyed on the message itself, so setting a new text restarts the three-second timer; the
    // effect does nothing when the value is null.
    LaunchedEffect(feedback.value) {
        if (feedback.value != null) {
            delay(3000)
            feedback.value = null
        }
    }

    // Suche + Sortierung als gemerkter UI-Zustand.
    var searchQuery by rememberSaveable { mutableStateOf(initialSearchQuery) }
    // Saved across recreation like the query, so an open phone-search panel stays open.
    var handySuche by rememberSaveable { mutableStateOf(handySucheBeimStart) }
    // Only remembered, not saved, so after recreation it falls back to `initialSortMode`;
    // onSortModeChanged lets the caller persist the choice.
    var sortMode by remember { mutableStateOf(initialSortMode) }
    // Shared by the restore, delete and resume logic, which all scroll this grid.
    val gridState = rememberLazyGridState()
    // Attached to the first tile only when lastSelectedId names no listed series.
    val topFocusRequester = remember { FocusRequester() }
    // Attached to the tile whose id equals lastSelectedId.
    val restoreFocusRequester = remember { FocusRequester() }
    // Löschen im Verlauf: nach dem Löschen erhält der vorgemerkte Nachbar
    // der gelöschten Kachel den Fokus.
    val nachLoeschenFokus = remember { FocusRequester() }
    // The neighbour tile id to focus after a delete; it is set together with geloeschteId in the
    // tile's onRemove.
    val nachLoeschenId = remember { mutableStateOf<String?>(null) }
    // Id of the series just removed; the refocus effect waits until it has left `visible` before
    // moving focus.
    val geloeschteId = remember { mutableStateOf<String?>(null) }
    // Attached to the clear-history controls so they can be addressed as a focus target.
    val kopfleisteFokus = remember { FocusRequester() }

    // On resume or wake, scrolls the grid to the top and focuses the top requester.
    topFocusRequester.RestoreOnResumeOrWake { gridState.scrollToItem(0) }

    // Hintergrundfoto mit 75 % Deckkraft.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first inside the Box so every state below is layered over the photo.
        Image(
            painter = painterResource(de.mireria.iptvplayer.R.drawable.bg_splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.75f,
        )
        // Loaded shows content, Error shows the message, and Idle and Loading both show a spinner.
        when (state) {
        is SeriesUiState.Loaded -> {
            // Kategorie-Items und sichtbare Liste als abgeleiteter Zustand:
            // Suche und Sortierung berechnen nur die Liste neu.
            val items = state.items
            // Recomputed only when the item list or the filter lambda instance changes; a new
            // filter lambda on each recomposition would redo the filtering every time.
            val categoryItemsState = remember(items, filter) { derivedStateOf { items.filter(filter) } }
            val categoryItems by categoryItemsState
            // Reads `searchQuery` and `sortMode` inside derivedStateOf, so typing or re-sorting
            // recalculates only this list and not the category filter. With an explicit order of
            // ["b","a"], the map is b→0, a→1, so "b" sorts before "a". An id missing from the
            // order gets a null key, and sortedBy places nulls first.
            val visibleState = remember(categoryItemsState, explicitOrder) {
                derivedStateOf {
                    val suchbar = if (nurMitSuchbegriff && searchQuery.isBlank()) {
                        emptyList<SeriesItem>()
                    } else {
                        categoryItemsState.value.filter { fuzzyContains(it.name, searchQuery) }
                    }
                    if (explicitOrder != null) {
                        val order = explicitOrder.withIndex().associate { it.value to it.index }
                        suchbar.sortedBy { order[it.seriesId] }
                    } else {
                        suchbar.sortedByMode(sortMode, { it.name }, { it.addedAt })
                    }
                }
            }
            val visible by visibleState
            // The category itself is empty, regardless of search. The box is made focusable and
            // requests focus so D-pad input still has a target.
            if (categoryItems.isEmpty()) {
                val emptyFocusRequester = remember { FocusRequester() }
                LaunchedEffect(Unit) { emptyFocusRequester.requestFocusWhenReady() }
                Box(
                    modifier = Modifier.fillMaxSize()
                        .focusRequester(emptyFocusRequester).focusable(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The history wording is chosen whenever onClearRecent is present.
                    Text(
                        text = if (onClearRecent != null) {
                            "Hier steht noch nichts – was du ansiehst, sammelt sich hier"
                        } else {
                            "Keine Serien in dieser Kategorie"
                        },
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            } else {
                // The history controls appear only when the category has items, because this
                // branch runs only then.
                Column(modifier = Modifier.fillMaxSize()) {
                    // A sort change updates the local mode and reports it to the caller.
                    SearchAndSortBar(
                        query = searchQuery,
                        onQueryChange = { searchQuery = it },
                        sortMode = sortMode,
                        onSortModeChange = { sortMode = it; onSortModeChanged(it) },
                        modifier = Modifier.padding(16.dp),
                        handySucheAktiv = handySuche,
                        onHandySuche = { handySuche = !handySuche },
                    )
                    // Both the bar's button and the panel's close action toggle this saved flag;
                    // the panel writes the query directly.
                    if (handySuche) {
                        HandySuchePanel(
                            titel = "Serien",
                            onSuche = { searchQuery = it },
                            onSchliessen = { handySuche = false },
                        )
                    }
                    // Two-step clear: onArm only sets the flag, and onConfirm clears the history,
                    // disarms and shows feedback that expires after three seconds.
                    if (onClearRecent != null) {
                        RecentListControls(
                            armed = clearArmed,
                            onArm = { clearArmed = true },
                            onConfirm = {
                                onClearRecent()
                                clearArmed = false
                                feedback.value = "Verlauf geleert"
                            },
                            notice = feedback.value,
                            knopfModifier = Modifier.focusRequester(kopfleisteFokus),
                        )
                    }
                    // Breite des Suchfensters am rechten Rand (0 ohne Panel);
                    // Hinweistext und Grid lassen diesen Platz frei.
                    val panelBreite = if (handySuche) handySucheFensterBreite() else 0.dp
                    // The first matching case wins. A required query that is still blank gets the
                    // prompt, an empty history without a query gets the history text, and anything
                    // else is reported as no hits for the query.
                    if (visible.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize().padding(end = panelBreite),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = when {
                                    nurMitSuchbegriff && searchQuery.isBlank() ->
                                        "Suchbegriff eingeben – am Handy oder über die Lupe"
                                    onClearRecent != null && searchQuery.isBlank() ->
                                        "Hier steht noch nichts – was du ansiehst, sammelt sich hier"
                                    else -> "Keine Treffer für „$searchQuery“"
                                },
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    } else {
                        // Nach einem Löschen: sobald die gelöschte Serie aus der
                        // Liste ist, den vorgemerkten Nachbarn fokussieren.
                        LaunchedEffect(visible, nachLoeschenId.value, geloeschteId.value) {
                            // Reruns whenever `visible` or either id changes. It waits until the
                            // deleted id is gone from `visible`, because focusing earlier could
                            // target a tile that is about to disappear.
                            val geloescht = geloeschteId.value ?: return@LaunchedEffect
                            if (visible.any { it.seriesId == geloescht }) return@LaunchedEffect
                            val ziel = nachLoeschenId.value ?: return@LaunchedEffect
                            val index = visible.indexOfFirst { it.seriesId == ziel }
                            // If the neighbour is not in the list, nothing is focused, but both
                            // ids are still cleared below so the effect will not fire again.
                            if (index >= 0) {
                                // Nur scrollen, wenn das Ziel nicht schon sichtbar ist.
                                if (gridState.layoutInfo.visibleItemsInfo.none { it.key == ziel }) {
                                    gridState.scrollToItem(index)
                                }
                                nachLoeschenFokus.requestFocusWhenReady()
                            }
                            // Clearing the ids also stops the neighbour tile from keeping
                            // nachLoeschenFokus on later compositions.
                            nachLoeschenId.value = null
                            geloeschteId.value = null
                        }
                        // Rückkehr: an der zuletzt geöffneten Serie weitermachen,
                        // sonst oben fokussieren.
                        LaunchedEffect(Unit) {
                            // Runs once when the non-empty grid first appears. If lastSelectedId
                            // is null or no longer visible, restoreIndex is null and focus goes to
                            // the first tile.
                            val restoreIndex = lastSelectedId?.let { id ->
                                visible.indexOfFirst { it.seriesId == id }.takeIf { it >= 0 }
                            }
                            if (restoreIndex != null) {
                                gridState.scrollToItem(restoreIndex)
                                restoreFocusRequester.requestFocusWhenReady()
                            } else {
                                topFocusRequester.requestFocusWhenReady()
                            }
                        }
                        // Farbtaste: Favorit der fokussierten Serie umschalten.
                        LaunchedEffect(visible) {
                            // Collection restarts whenever `visible` changes; each green press
                            // toggles the favourite of previewedSeries, if one has been focused.
                            ColorKeyEvents.pressed.collect(GreenToggleCollector(onToggleFavorite, previewedSeries))
                        }
                        // Adaptive columns fit as many 100 dp-wide tiles as the width allows, so
                        // the column count depends on the screen.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(minSize = 100.dp),
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            // Rechts zusätzlich die Breite des Suchfensters freilassen.
                            contentPadding = PaddingValues(
                                start = 16.dp, top = 16.dp,
                                end = 16.dp + panelBreite, bottom = 16.dp,
                            ),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Stable keys keep focus and scroll position attached to the same
                            // series when items are removed or reordered.
                            itemsIndexed(visible, key = { _, series -> series.seriesId }) { index, series ->
                                val defaultFocus = when {
                                    // The first matching case wins: a pending delete neighbour,
                                    // then the last opened series, then tile zero when nothing was
                                    // opened before. A tile can hold only one requester.
                                    // Tile zero also takes it when the last opened series is no
                                    // longer listed, as the return effect above then focuses it.
                                    nachLoeschenId.value != null && series.seriesId == nachLoeschenId.value -> nachLoeschenFokus
                                    lastSelectedId == series.seriesId -> restoreFocusRequester
                                    // ohne zuletzt gewählte Serie: erste Kachel als Ankerpunkt
                                    index == 0 && visible.none { it.seriesId == lastSelectedId } -> topFocusRequester
                                    else -> null
                                }
                                // Favourites hold plain seriesIds, as stored by toggleSeriesFavorite.
                                SeriesPosterTile(
                                    series = series,
                                    isFavorite = favorites.contains(series.seriesId),
                                    isStarted = series.seriesId in startedSeriesIds,
                                    onFocusChanged = { focused ->
                                        previewedSeries.value = if (focused) series else previewedSeries.value
                                    },
                                    onClick = { onSeriesSelected(series) },
                                    onRemove = if (onRemoveFromRecent != null) {
                                        // Nachbarn vormerken, dann löschen.
                                        RemoveFromRecentAction(index, series, onRemoveFromRecent, visibleState, nachLoeschenId, geloeschteId, feedback)
                                    } else {
                                        // Without onRemoveFromRecent the tile shows no delete
                                        // button.
                                        null
                                    },
                                    modifier = defaultFocus?.let { Modifier.focusRequester(it) } ?: Modifier,
                                )
                            }
                        }
                    }
                }
            }
        }
        is SeriesUiState.Error ->
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                // Shows a fixed headline above the error message from the state.
                Column {
                    Text("Serien konnten nicht geladen werden", style = MaterialTheme.typography.titleMedium)
                    Text(state.message, color = accentOrange, style = MaterialTheme.typography.bodyMedium)
                }
            }
        is SeriesUiState.Idle, is SeriesUiState.Loading ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Idle and Loading are not told apart; both show only a spinner.
                CircularProgressIndicator()
            }
    }
    } // Kasten von Foto + Liste
}

/** Poster-first card (hochkant): cover or fallback icon. */
@Composable
fun SeriesPosterTile(
    series: SeriesItem,
    isFavorite: Boolean,
    isStarted: Boolean = false,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
    onRemove: (() -> Unit)? = null,
) = FocusableTile(onClick, modifier, onFocusChanged, onRemove) {
    // The poster box sits above a centred title of at most two lines.
    Column {
        // Children stack in order, so the fallback icon, the cover, and then the badges paint over
        // each other.
        Box(contentAlignment = Alignment.TopStart) {
            // Fallback first, cover image on top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .background(surfaceVariantDark, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Visible only while the cover is missing, loading or failed, because the image is
                // drawn over it at the same 2:3 size.
                Icon(
                    imageVector = Icons.Filled.Tv,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = textSecondary,
                )
            }
            // Matches the fallback box's width and 2:3 ratio exactly so the cover covers it
            // completely once loaded.
            AsyncImage(
                model = series.logoUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f),
                contentScale = ContentScale.Crop,
            )
            // Löschen-Knopf nur im Verlauf.
            if (onRemove != null) {
                // Clickable on its own, separate from the tile's onClick, and drawn with its own
                // focus outline in the bottom-right corner.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "Aus dem Verlauf entfernen",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .fokusRahmen(CircleShape)
                        .background(Color(0xCC0A0F14), CircleShape)
                        .clickable(onClick = onRemove)
                        .padding(5.dp)
                        .size(18.dp),
                    tint = Color.White,
                )
            }
            // Favourite star in the top-right corner; it never overlaps the delete button.
            if (isFavorite) {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = "Favorit",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(18.dp),
                    tint = accentTeal,
                )
            }
            // Marks series listed in startedSeriesIds, drawn in the top-left corner.
            if (isStarted) {
                Icon(
                    imageVector = Icons.Outlined.CheckCircle,
                    contentDescription = "Angefangen",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(18.dp),
                    tint = statusGreen,
                )
            }
        }
        // Long names are cut with an ellipsis after two lines so tiles in one row keep similar
        // heights.
        Text(
            text = series.name,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
