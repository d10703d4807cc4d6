/*
 * Shows a movie catalogue as a poster grid that can be driven by remote-control focus or by touch,
 * with search, sorting, an optional fixed order and history controls, and a play-or-download
 * dialog. MovieListScreen owns all the shared state. Items from the loaded state pass through the
 * category filter, then through computeDisplayed (search first, then the fixed order or the sort
 * mode), and finally into the grid. Each grid cell is built by MovieGridItem, which attaches focus
 * targets and handlers that write back into that shared state. Focusing a tile sets the previewed
 * movie, whose detail card is fetched after a short delay, and clicking sets the selected movie,
 * which opens the dialog using that card.
 */
package de.mireria.iptvplayer.ui.screens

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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.data.net.XtreamVodFetcher
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.ui.VodUiState
import de.mireria.iptvplayer.ui.components.FocusableTile
import de.mireria.iptvplayer.ui.components.HandySuchePanel
import de.mireria.iptvplayer.ui.components.PlayOrDownloadDialog
import de.mireria.iptvplayer.ui.components.RecentListControls
import de.mireria.iptvplayer.ui.components.SearchAndSortBar
import de.mireria.iptvplayer.ui.components.SortMode
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.components.formatWarnung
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

/**
 * Stateless towards the caller apart from the callbacks: search text, handset panel, preview,
 * selection, deletion focus targets and the notices all live here and are handed down to
 * MovieGridItem as state holders, so tiles can change them without their own state.
 */
@Composable
fun MovieListScreen(
    state: VodUiState,
    /** Which movies belong to the selected category. */
    filter: (VodItem) -> Boolean,
    /** Needed to fetch a movie's detail card (plot, genre, year). */
    line: Line?,
    favorites: List<String> = emptyList(),
    onToggleFavorite: (VodItem) -> Unit = {},
    watchedKeys: Set<String> = emptySet(),
    /** Vorgegebene Reihenfolge der vodIds, z.B. fuer den Verlauf. */
    explicitOrder: List<String>? = null,
    /** Nur fuer den Verlauf: entfernt einen Film aus der Liste. */
    onRemoveFromRecent: ((VodItem) -> Unit)? = null,
    /** Leert den ganzen Verlauf auf einen Schlag. */
    onClearRecent: (() -> Unit)? = null,
    /** vodId des zuletzt gewaehlten Films; dorthin kehrt der Fokus zurueck. */
    lastSelectedId: String? = null,
    /** Start sort mode; changes are reported via onSortModeChanged. */
    initialSortMode: SortMode = SortMode.NameAsc,
    onSortModeChanged: (SortMode) -> Unit = {},
    initialSearchQuery: String = "",
    handySucheBeimStart: Boolean = false,
    /** Ohne Suchbegriff erscheint eine Aufforderung zur Eingabe. */
    nurMitSuchbegriff: Boolean = false,
    onMovieSelected: (VodItem) -> Unit,
) {
    // Shared by the wake/resume scroll, the post-deletion scroll and the scroll to the last
    // selected movie, so all three move the same grid.
    val gridState = rememberLazyGridState()
    // Attached to the tile at index 0 in MovieGridItem; it is the fallback focus target when
    // lastSelectedId is null or is not in the displayed list.
    val topFocusRequester = remember { FocusRequester() }
    // Attached only to the tile whose vodId equals lastSelectedId, so requesting it focuses that
    // tile once it is laid out.
    val restoreFocusRequester = remember { FocusRequester() }
    // Fokusziel nach dem Löschen eines Verlaufseintrags.
    val nachLoeschenFokus = remember { FocusRequester() }
    // vodId der Kachel, die nach dem Löschen den Fokus bekommen soll.
    val nachLoeschenId = remember { mutableStateOf<String?>(null) }
    // vodId des gelöschten Eintrags; erst wenn er aus der Liste verschwunden ist, springt der Fokus.
    val geloeschteId = remember { mutableStateOf<String?>(null) }
    // Fokusziel der Kopfleiste mit den Verlaufs-Knöpfen.
    val kopfleisteFokus = remember { FocusRequester() }

    // Nach Rückkehr aus Hintergrund oder Standby wieder nach oben scrollen.
    topFocusRequester.RestoreOnResumeOrWake {
        // Index 0 is the tile that carries topFocusRequester, the receiver of this block.
        gridState.scrollToItem(0)
    }
    // Written by each tile's focus handler and by a click; read by the detail fetch below and by
    // the colour-key collector.
    val previewedMovie = remember { mutableStateOf<VodItem?>(null) }
    // Detailkarte zum Film in der Vorschau.
    val detail = remember { mutableStateOf<VodDetail?>(null) }
    // Non-null opens PlayOrDownloadDialog at the bottom; every dialog action sets it back to null,
    // which closes the dialog.
    val selectedMovie = remember { mutableStateOf<VodItem?>(null) }
    // Non-null shows the banner at the top of the root Box.
    val downloadFeedback = remember { mutableStateOf<String?>(null) }
    // Gesetzt nach dem ersten Druck auf „Verlauf leeren“.
    val clearArmed = remember { mutableStateOf(false) }
    // Hinweis in der Kopfleiste, z.B. nach "Verlauf leeren". Löscht sich nach drei Sekunden selbst.
    val recentNotice = remember { mutableStateOf<String?>(null) }
    // Keyed on the text, so a different message restarts the three-second wait, while setting the
    // same text again leaves the key unchanged and the running timer keeps going. Setting null
    // restarts the effect, which then returns at once.
    LaunchedEffect(recentNotice.value) {
        if (recentNotice.value != null) {
            kotlinx.coroutines.delay(3000)
            recentNotice.value = null
        }
    }
    // `rememberSaveable` hält Suchbegriff und Suchfenster auch über eine Neuerstellung hinweg.
    val searchQuery = rememberSaveable { mutableStateOf(initialSearchQuery) }
    // Unlike these two, sortMode below uses plain remember, so after a recreation it falls back to
    // initialSortMode; changes leave the screen only through onSortModeChanged.
    val handySuche = rememberSaveable { mutableStateOf(handySucheBeimStart) }
    val sortMode = remember { mutableStateOf(initialSortMode) }

    // Der Hinweis „Zur Downloadliste hinzugefügt“ verschwindet nach drei Sekunden.
    LaunchedEffect(downloadFeedback.value) {
        // Same restart rule as for recentNotice: a new message text restarts the three seconds.
        if (downloadFeedback.value != null) {
            kotlinx.coroutines.delay(3_000)
            downloadFeedback.value = null
        }
    }

    // Fetch the detail card for the movie in focus. Debounced so scrolling through
    // the list doesn't fire a request for every movie passed over.
    val currentPreview = previewedMovie.value
    // A new focused movie cancels the running coroutine during its delay, so only a movie that
    // stays focused for 300 ms causes a fetch. For example, passing over five tiles at 100 ms each
    // fetches only for the fifth.
    LaunchedEffect(currentPreview, line) {
        // The old card is cleared at once and before the null checks. Otherwise a dialog opened
        // meanwhile, or when the line goes away, would show the card of the previous movie.
        detail.value = null
        kotlinx.coroutines.delay(300)
        // Read again after the delay rather than using currentPreview; both hold the same value
        // unless the state changed without a restart.
        val current = previewedMovie.value
        if (current == null || line == null) return@LaunchedEffect
        // Any failure becomes null, so the dialog then shows no plot, genre or date rather than an
        // error.
        detail.value = runCatching {
            XtreamVodFetcher.fetchDetail(line, current.vodId)
        }.getOrNull()
    }

    // Children are stacked in order: background image, state content, dialog, then the download
    // banner, so the banner is drawn above the list in every state.
    Box(Modifier.fillMaxSize()) {
        // App-wide background image.
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(de.mireria.iptvplayer.R.drawable.bg_splash),
            contentDescription = null,
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            alpha = 0.75f,
            modifier = Modifier.fillMaxSize(),
        )

    when (state) {
        is VodUiState.Idle, is VodUiState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Idle and Loading look the same: a centred spinner with no focus target.
                CircularProgressIndicator()
            }
        }

        is VodUiState.Error -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column {
                    Text(
                        text = "Filme konnten nicht geladen werden",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The message comes from the error state and is shown unchanged under the
                    // fixed heading.
                    Text(
                        text = state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = accentOrange,
                    )
                }
            }
        }

        is VodUiState.Loaded -> {
            // Rebuilt when the item list or the filter instance changes. A new filter lambda from
            // the caller yields a new derived state even if it selects the same movies.
            val visible = remember(state.items, filter) { derivedStateOf { state.items.filter(filter) } }
            // Filtern/Sortieren nur bei Änderung der gelesenen Zustände, nicht bei jedem Neuzeichnen.
            val displayed = remember(
                visible, explicitOrder,
            ) {
                // derivedStateOf tracks the reads inside computeDisplayed (visible, searchQuery
                // and sortMode values), so typing or changing the sort recomputes only this list.
                derivedStateOf { computeDisplayed(nurMitSuchbegriff, visible, explicitOrder, searchQuery, sortMode) }
            }

            // An empty category hides the search bar completely; an empty result of search keeps
            // the bar (branch below) so the query can be changed.
            if (visible.value.isEmpty()) {
                // The placeholder takes focus itself so navigation has a fixed point.
                val emptyFocus = remember { FocusRequester() }
                // Runs once while this branch is composed; the placeholder must be focusable to
                // accept the request.
                LaunchedEffect(Unit) {
                    emptyFocus.requestFocusWhenReady()
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(emptyFocus)
                        .focusable(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A non-null onClearRecent is what marks the history variant throughout this
                    // screen.
                    Text(
                        text = if (onClearRecent != null) {
                            "Hier steht noch nichts – was du ansiehst, sammelt sich hier"
                        } else {
                            "Keine Filme in dieser Kategorie"
                        },
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    // Suchfeld und Sortieren über der Liste.
                    SearchAndSortBar(
                        query = searchQuery.value,
                        onQueryChange = { searchQuery.value = it },
                        sortMode = sortMode.value,
                        onSortModeChange = { picked ->
                            sortMode.value = picked
                            onSortModeChanged(picked)
                        },
                        modifier = Modifier.padding(16.dp),
                        handySucheAktiv = handySuche.value,
                        onHandySuche = { handySuche.value = !handySuche.value },
                    )
                    // The panel writes into the same searchQuery as the bar, so both feed
                    // computeDisplayed.
                    if (handySuche.value) {
                        HandySuchePanel(
                            titel = "Filme",
                            onSuche = { searchQuery.value = it },
                            onSchliessen = { handySuche.value = false },
                        )
                    }

                    if (onClearRecent != null) {
                        // Two-step clearing: onArm only arms, and onConfirm clears, disarms and
                        // posts the notice that the LaunchedEffect above removes after three
                        // seconds.
                        RecentListControls(
                            armed = clearArmed.value,
                            onArm = { clearArmed.value = true },
                            onConfirm = {
                                onClearRecent()
                                clearArmed.value = false
                                recentNotice.value = "Verlauf geleert"
                            },
                            notice = recentNotice.value,
                            knopfModifier = Modifier.focusRequester(kopfleisteFokus),
                        )
                    }

                    // Reached when the category has movies but search or the search-only mode
                    // leaves none.
                    if (displayed.value.isEmpty()) {
                        // Rechts bleibt die Breite des Handy-Suchfensters frei, damit der Text im
                        // sichtbaren Teil mittig steht.
                        val panelBreite = if (handySuche.value) handySucheFensterBreite() else 0.dp
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(end = panelBreite),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = when {
                                    // Checked in order: search-only mode with a blank query asks
                                    // for input, an empty history with a blank query shows the
                                    // history text, and everything else reports no hits for the
                                    // query.
                                    nurMitSuchbegriff && searchQuery.value.isBlank() ->
                                        "Suchbegriff eingeben – am Handy oder über die Lupe"
                                    onClearRecent != null && searchQuery.value.isBlank() ->
                                        "Hier steht noch nichts – was du ansiehst, sammelt sich hier"
                                    else -> "Keine Treffer für „${searchQuery.value}“"
                                },
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    } else {
                        // Nach dem Löschen eines Eintrags: sobald er aus der Liste verschwunden ist,
                        // zur Zielkachel scrollen (falls nicht sichtbar) und ihr den Fokus geben.
                        LaunchedEffect(displayed.value, nachLoeschenId.value, geloeschteId.value) {
                            // Nothing is pending unless a deletion stored its id.
                            val geloescht = geloeschteId.value ?: return@LaunchedEffect
                            // Waits while the deleted movie is still listed; the effect reruns
                            // when displayed changes after the caller removes it, so focus never
                            // jumps to a tile that is about to shift.
                            if (displayed.value.any { it.vodId == geloescht }) return@LaunchedEffect
                            // Without a target tile the deletion state is left as it is and the
                            // effect waits for the next key change.
                            val ziel = nachLoeschenId.value ?: return@LaunchedEffect
                            val index = displayed.value.indexOfFirst { it.vodId == ziel }
                            // The target left the list too (for example it was filtered out), so
                            // both ids are cleared to end the pending deletion.
                            if (index < 0) {
                                nachLoeschenId.value = null
                                geloeschteId.value = null
                                return@LaunchedEffect
                            }
                            // Grid item keys are vodIds (see itemsIndexed), so a visible item's
                            // key can be compared with the target id directly.
                            val zielSichtbar = gridState.layoutInfo.visibleItemsInfo
                                .any { it.key == ziel }
                            // Scrolling first makes the target tile composed, and only then is
                            // nachLoeschenFokus attached to it through tileMod, so the request
                            // below can succeed.
                            if (!zielSichtbar) gridState.scrollToItem(index)
                            nachLoeschenFokus.requestFocusWhenReady()
                            // Cleared last so the tile's focusRequester stays attached until the
                            // request has been made.
                            nachLoeschenId.value = null
                            geloeschteId.value = null
                        }

                    // Return focus to the last selected movie, or to the top of the list.
                    LaunchedEffect(Unit) {
                        // indexOfFirst gives -1 for a missing id, which takeIf turns into null, so
                        // a stale lastSelectedId falls back to the top tile.
                        val target = lastSelectedId?.let { last ->
                            displayed.value.indexOfFirst { it.vodId == last }.takeIf { it >= 0 }
                        }
                        if (target != null) {
                            // Scroll first so the item is laid out and can take focus.
                            gridState.scrollToItem(target)
                            restoreFocusRequester.requestFocusWhenReady()
                        } else {
                            // Runs only once per entry into this branch, since the key is Unit;
                            // later list changes do not move focus again.
                            topFocusRequester.requestFocusWhenReady()
                        }
                    }
                    // Farbtasten der Fernbedienung wirken auf den Film in der Vorschau.
                    LaunchedEffect(displayed.value) {
                        // collect suspends until the effect is cancelled, which happens whenever
                        // displayed.value changes or the list branch leaves composition; a new
                        // collector is then started. The collector receives the state holder, not
                        // its value, so it sees the movie previewed at the time of each key press.
                        ColorKeyEvents.pressed.collect(
                            PreviewFavoriteCollector(
                                onToggleFavorite = onToggleFavorite,
                                previewedMovie = previewedMovie,
                            ),
                        )
                    }
                    // Adaptive columns fit as many 100 dp columns as the width allows. For
                    // example, 1000 dp minus 16 dp on each side leaves 968 dp; with 10 dp gaps, 8
                    // columns need 870 dp and 9 need 980 dp, so 8 columns are shown. The wider end
                    // padding with the handset panel open reduces the count.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 100.dp),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(
                            16.dp, 16.dp,
                            // Rechts bleibt Platz für das Handy-Suchfenster.
                            end = if (handySuche.value) handySucheFensterBreite() + 16.dp else 16.dp,
                            bottom = 16.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // vodIds must be unique within displayed, because the lazy grid rejects
                        // duplicate keys; the stable key also lets the grid keep a tile's position
                        // and focus while the list reorders.
                        itemsIndexed(displayed.value, key = { _, it -> it.vodId }) { index, movie ->
                            MovieGridItem(
                                index = index,
                                movie = movie,
                                displayed = displayed.value,
                                favorites = favorites,
                                watchedKeys = watchedKeys,
                                nachLoeschenFokus = nachLoeschenFokus,
                                lastSelectedId = lastSelectedId,
                                restoreFocusRequester = restoreFocusRequester,
                                topFocusRequester = topFocusRequester,
                                onRemoveFromRecent = onRemoveFromRecent,
                                nachLoeschenId = nachLoeschenId,
                                previewedMovie = previewedMovie,
                                selectedMovie = selectedMovie,
                                displayedState = displayed,
                                geloeschteId = geloeschteId,
                                recentNotice = recentNotice,
                            )
                        }
                    }
                    }
                }
            }
        }
    } // when (state)

    // Play directly or add to the download list.
    selectedMovie.value?.let { selected ->
        val detailForDialog = detail.value
        // detail.value may still be null if the 300 ms delay or the fetch has not finished, or if
        // the fetch failed; the dialog then lacks those fields. Each action also sets
        // selectedMovie to null.
        PlayOrDownloadDialog(
            selected.name,
            description = detailForDialog?.plot,
            genre = detailForDialog?.genre,
            releaseDate = detailForDialog?.releaseDate,
            formatHinweis = formatWarnung(selected.extension),
            isFavorite = favorites.contains(selected.vodId),
            onToggleFavorite = {
                onToggleFavorite(selected)
                selectedMovie.value = null
            },
            showDownload = true,
            onPlay = {
                onMovieSelected(selected)
                selectedMovie.value = null
            },
            onDownload = {
                de.mireria.iptvplayer.data.download.DownloadQueue.enqueue(selected.name) {
                    // downloadMovie sits inside the lambda handed to DownloadQueue.enqueue, so it
                    // is not called at this point.
                    de.mireria.iptvplayer.data.download.DownloadDispatcher
                        .downloadMovie(selected)
                }
                downloadFeedback.value = "Zur Downloadliste hinzugefügt"
                selectedMovie.value = null
            },
            onDismiss = { selectedMovie.value = null },
        )
    }

    // Download confirmation at the top of the screen, shown in every state.
    downloadFeedback.value?.let { message ->
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 16.dp)
                .background(Color(0xE60A0F14))
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // Drawn last in the root Box and aligned to its top centre; it disappears when the
            // effect above sets the value back to null.
            Text(message, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
    }
    }
}

// Die angezeigte Liste: Suche, dann vorgegebene Reihenfolge oder Sortierung.
private fun computeDisplayed(
    nurMitSuchbegriff: Boolean,
    visible: State<List<VodItem>>,
    explicitOrder: List<String>?,
    searchQuery: State<String>,
    sortMode: State<SortMode>,
): List<VodItem> {
    // Ohne Suchbegriff bleibt die Liste leer, wenn nur Treffer gezeigt werden sollen.
    val searched =
        if (nurMitSuchbegriff && searchQuery.value.isBlank()) {
            // With search-only mode an empty query shows nothing, even if the category has movies.
            emptyList()
        } else {
            // The query is read through the State, so this read is what derivedStateOf in the
            // caller tracks.
            visible.value.filter { fuzzyContains(it.name, searchQuery.value) }
        }
    // With a fixed order the sort mode is ignored entirely. For example, an order of [b, a] gives
    // positions {b=0, a=1}, so search results [a, c, b] come out as [b, a, c].
    return if (explicitOrder != null) {
        // Vorgegebene Reihenfolge: sortiert nach der Position der Id in explicitOrder.
        val position = explicitOrder.withIndex().associate { (index, id) -> id to index }
        // Ids missing from explicitOrder sort after all listed ones at Int.MAX_VALUE;
        // sortedWith is stable, so those keep their filtered order, and a duplicate id
        // in explicitOrder takes its last index.
        searched.sortedWith(VodItemPositionComparator(position))
    } else {
        // Name and addedAt are passed as the keys that sortedByMode may use for the chosen mode.
        searched.sortedByMode(sortMode.value, { it.name }, { it.addedAt })
    }
}

/**
 * Connects one tile to the screen's shared state: it decides which focus targets the tile carries,
 * and it builds focus, click and removal handlers that write into the state holders passed in.
 */
@Composable
private fun MovieGridItem(
    index: Int,
    movie: VodItem,
    displayed: List<VodItem>,
    favorites: List<String>,
    watchedKeys: Set<String>,
    nachLoeschenFokus: FocusRequester,
    lastSelectedId: String?,
    restoreFocusRequester: FocusRequester,
    topFocusRequester: FocusRequester,
    onRemoveFromRecent: ((VodItem) -> Unit)?,
    nachLoeschenId: MutableState<String?>,
    previewedMovie: MutableState<VodItem?>,
    selectedMovie: MutableState<VodItem?>,
    displayedState: State<List<VodItem>>,
    geloeschteId: MutableState<String?>,
    recentNotice: MutableState<String?>,
) {
    val item = movie
    // favorites is a List, so this is a linear search for each tile.
    val isFav = item.vodId in favorites
    // Watched movies are stored under a key built by WatchedRepository.movieKey, not under the
    // bare vodId.
    val isWatched = WatchedRepository.movieKey(item.vodId) in watchedKeys
    // A tile can carry up to three focus targets at once. For example, when the last selected
    // movie is also first in the list, its tile holds both restoreFocusRequester and
    // topFocusRequester. The deletion target is attached only while nachLoeschenId names this
    // tile.
    val tileMod =
        Modifier
            .then(
                if (item.vodId == nachLoeschenId.value) {
                    Modifier.focusRequester(
                        nachLoeschenFokus,
                    )
                } else {
                    Modifier
                },
            ).then(
                if (item.vodId ==
                    lastSelectedId
                ) {
                    Modifier.focusRequester(
                        restoreFocusRequester,
                    )
                } else {
                    Modifier
                },
            ).then(if (index == 0) Modifier.focusRequester(topFocusRequester) else Modifier)
    // Recreated only when the item changes, so recompositions that leave the movie the same keep
    // the same handler instance.
    val onFocus =
        remember(item) {
            FocusPreviewHandler(item, previewedMovie)
        }
    val onSelect =
        remember(item) {
            SelectMovieAction(item, selectedMovie)
        }
    // Shadows the screen-level callback with a tile-bound action. It is non-null only in the
    // history variant, and it is rebuilt when the index, the item, the callback or the state
    // holder changes.
    val onRemoveFromRecent: (() -> Unit)? =
        onRemoveFromRecent?.let { remove ->
            remember(displayedState, index, item, remove) {
                // Receives the deletion state holders and recentNotice, which is how a tile's
                // removal feeds the pending-deletion effect and the header notice in
                // MovieListScreen.
                RemoveFromHistoryAction(
                    index,
                    item,
                    remove,
                    displayedState,
                    nachLoeschenId,
                    geloeschteId,
                    recentNotice,
                )
            }
        }
    // The click first runs the focus handler with true and then the select action, so
    // previewedMovie is set before the dialog opens.
    MoviePosterTile(
        movie = item,
        isFavorite = isFav,
        isWatched = isWatched,
        modifier = tileMod,
        onFocusChanged = onFocus,
        // A touch selects without focusing, so the click previews the movie too: the dialog's
        // card is then the clicked movie's.
        onClick = { onFocus(true); onSelect() },
        onRemove = onRemoveFromRecent,
    )
}

// Poster tile of a movie: its logo over a placeholder icon, markers for favourite and
// watched, an optional remove button and the title below.
@Composable
fun MoviePosterTile(
    movie: VodItem,
    isFavorite: Boolean,
    isWatched: Boolean = false,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // FocusableTile receives both the tile click and the optional remove action; the content below
    // is only what is drawn inside it.
    FocusableTile(
        onClick = onClick,
        modifier = modifier,
        onFocusChanged = onFocusChanged,
        onRemove = onRemove,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Layers are drawn in order: placeholder box, poster, then markers. Wherever
            // AsyncImage draws nothing (still loading, or no image), the film icon underneath
            // stays visible.
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f)
                        .background(
                            surfaceVariantDark,
                            RoundedCornerShape(4.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Movie,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = textSecondary,
                    )
                }
                // Uses the same 2:3 ratio and full width as the placeholder, so the poster covers
                // it exactly.
                AsyncImage(
                    model = movie.logoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f),
                    contentScale = ContentScale.Crop,
                )
                // The remove icon is clickable on its own, so a touch on it removes the movie
                // without selecting it; it sits bottom-right, away from the two top markers.
                onRemove?.let { remove ->
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "Aus dem Verlauf entfernen",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .fokusRahmen(CircleShape)
                            .background(Color(0xCC0A0F14), CircleShape)
                            .clickable(onClick = remove)
                            .padding(5.dp)
                            .size(18.dp),
                        tint = Color.White,
                    )
                }
                // Favourite goes top-right and watched goes top-left, so both markers can show at
                // once without overlapping.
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
                if (isWatched) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = "Gesehen",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                            .size(18.dp),
                        tint = statusGreen,
                    )
                }
            }
            // Long titles are cut to two lines with an ellipsis, which keeps the tiles in a row
            // roughly the same height.
            Text(
                text = movie.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
