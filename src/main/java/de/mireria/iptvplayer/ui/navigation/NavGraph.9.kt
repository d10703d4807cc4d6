package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.util.isGermanCategoryName
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.components.SortMode
import de.mireria.iptvplayer.ui.screens.SeriesListScreen
import kotlinx.coroutines.flow.flowOf

// Content of the series list destination: its filter state, its sorting and the actions taken
// on a series.
@Composable
internal fun seriesListContent(
    viewModel: AppViewModel,
    seriesHistory: State<List<String>>,
    startedSeriesIds: Set<String>,
    navController: NavHostController,
    seriesHandySucheStart: MutableState<Boolean>,
    selectedCategory: MutableState<String?>,
    currentLine: MutableState<Line?>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
    showSeriesGlobalSearch: MutableState<Boolean>,
    selectedSeries: MutableState<SeriesItem?>,
    savedSeriesSortMode: State<String?>,
    seriesSearchQuery: MutableState<String>,
    selectedSeason: MutableState<Int?>,
    lastOpenedEpisodeKey: MutableState<String?>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Runs once when this destination enters composition, so the start flag is reset after the
    // screen has been created.
    LaunchedEffect(Unit) { seriesHandySucheStart.value = false }
    val state: SeriesUiState by viewModel.seriesState.collectAsState()
    val category = selectedCategory.value
    val line = currentLine.value
    val seriesFavoritesOnly = showSeriesFavoritesOnly.value
    val seriesNewestOnly = showSeriesNewestOnly.value
    val seriesRecentOnly = showSeriesRecentOnly.value
    val seriesGlobalSearch = showSeriesGlobalSearch.value
    // The flow is rebuilt only when the line id changes; without a line an empty list keeps the
    // favorites view empty instead of failing.
    val seriesFavoritesState =
        remember(line?.id) {
                line?.let { viewModel.seriesFavoritesFor(it.id) }
                    ?: flowOf(emptyList<String>())
            }
            .collectAsState(initial = emptyList())
    val seriesFavorites by seriesFavoritesState
    // selected categories for this line (empty ⇒ all visible); only applies to the aggregated
    // views (newest, global search), not to favorites, history or a single category
    val seriesCategoryFilter =
        remember(line?.id) {
                // Same keying as favorites; with no line the empty set means no category
                // restriction.
                line?.let { viewModel.categoryFilterFor(it.id, "series") }
                    ?: flowOf(emptySet<String>())
            }
            .collectAsState(initial = emptySet())
    // History takes precedence over favorites for the shown list; null means neither restricted
    // view is active.
    val seriesShown: List<String>? =
        when {
            seriesRecentOnly -> seriesHistory.value
            seriesFavoritesOnly -> seriesFavorites
            else -> null
        }
    // History removal and clearing are offered only in the history view; null hides those actions
    // elsewhere.
    val removeSeriesFromHistory: ((SeriesItem) -> Unit)? =
        if (seriesRecentOnly)
            remember(viewModel) {
                { series: SeriesItem -> viewModel.removeFromHistory("series", series.seriesId) }
            }
        else null
    val clearSeriesHistory: (() -> Unit)? =
        if (seriesRecentOnly) remember(viewModel) { { viewModel.clearHistory("series") } }
        else null
    val selectedSeriesId = selectedSeries.value?.seriesId
    // Newest mode forces the newest sort and ignores the saved mode; an unknown or missing saved
    // name falls back to ascending by name instead of throwing.
    val savedSortMode =
        if (seriesNewestOnly) SortMode.Newest
        else
            savedSeriesSortMode.value?.let { runCatching { SortMode.valueOf(it) }.getOrNull() }
                ?: SortMode.NameAsc
    // The search text only reaches the list in global search; every other view gets an empty
    // query.
    val seriesSearchQueryForFilter =
        if (seriesGlobalSearch) seriesSearchQuery.value else ""
    // The filter reads favorites, category filter and history through State objects at call time,
    // so it is keyed on those holders rather than their values and sees updates without being
    // rebuilt.
    val filter =
        remember(
                seriesFavoritesOnly,
                seriesFavoritesState,
                seriesNewestOnly,
                seriesCategoryFilter,
                seriesRecentOnly,
                seriesHistory,
                seriesGlobalSearch,
                category,
            ) {
                { item: SeriesItem ->
                    matchesSeriesFilter(
                        seriesFavoritesOnly,
                        seriesNewestOnly,
                        seriesRecentOnly,
                        seriesGlobalSearch,
                        category,
                        seriesFavoritesState,
                        seriesCategoryFilter,
                        seriesHistory,
                        item,
                    )
                }
            }
    // With no current line, toggling a favorite does nothing, since favorites are stored per line
    // id.
    val toggleFavorite =
        remember(line, viewModel) {
            { item: SeriesItem ->
                line?.let { viewModel.toggleSeriesFavorite(it.id, item.seriesId) }
                // Keeps the lambda's type as returning Unit regardless of what the let expression
                // yields.
                Unit
            }
        }
    // While newest mode is active, sort changes are dropped so the forced newest order never
    // overwrites the saved preference.
    val setSeriesSortMode =
        remember(seriesNewestOnly, viewModel) {
            { mode: SortMode ->
                if (!seriesNewestOnly) viewModel.setSortMode("series", mode.name)
                Unit
            }
        }
    val onOpenSeries =
        remember(viewModel, navController) {
            { item: SeriesItem ->
                openSeries(
                    viewModel,
                    navController,
                    selectedSeries,
                    selectedSeason,
                    lastOpenedEpisodeKey,
                    currentLine,
                    item,
                )
            }
        }
    SeriesListScreen(
        state = state,
        filter = filter,
        line = line,
        favorites = seriesFavorites,
        onToggleFavorite = toggleFavorite,
        startedSeriesIds = startedSeriesIds,
        explicitOrder = seriesShown,
        onRemoveFromRecent = removeSeriesFromHistory,
        onClearRecent = clearSeriesHistory,
        lastSelectedId = selectedSeriesId,
        initialSortMode = savedSortMode,
        onSortModeChanged = setSeriesSortMode,
        initialSearchQuery = seriesSearchQueryForFilter,
        handySucheBeimStart = seriesHandySucheStart.value,
        nurMitSuchbegriff = seriesGlobalSearch,
        onSeriesSelected = onOpenSeries,
    )
}

// an item belongs to the aggregated "all" lists only when its category is enabled
// (empty set ⇒ no restriction) and it is not an adult ("xxx") category
private fun isVisibleForAggregatedView(
    seriesCategoryFilter: State<Set<String>>,
    item: SeriesItem,
) =
    !item.groupTitle.contains("xxx", ignoreCase = true) &&
        (seriesCategoryFilter.value.isEmpty() || item.groupTitle in seriesCategoryFilter.value)

private fun matchesSeriesFilter(
    seriesFavoritesOnly: Boolean,
    seriesNewestOnly: Boolean,
    seriesRecentOnly: Boolean,
    seriesGlobalSearch: Boolean,
    category: String?,
    seriesFavorites: State<List<String>>,
    seriesCategoryFilter: State<Set<String>>,
    seriesHistory: State<List<String>>,
    item: SeriesItem,
): Boolean =
    when {
        // The order of this when matters: favorites win over newest, newest over history, history
        // over global search, so with several flags set only the first true one filters.
        seriesFavoritesOnly -> item.seriesId in seriesFavorites.value
        seriesNewestOnly ->
            isVisibleForAggregatedView(seriesCategoryFilter, item) &&
                isGermanCategoryName(item.groupTitle) &&
                isRecentlyAdded(item.addedAt)
        seriesRecentOnly -> item.seriesId in seriesHistory.value
        seriesGlobalSearch -> isVisibleForAggregatedView(seriesCategoryFilter, item)
        else -> item.groupTitle == category
    }

private fun openSeries(
    viewModel: AppViewModel,
    navController: NavHostController,
    selectedSeries: MutableState<SeriesItem?>,
    selectedSeason: MutableState<Int?>,
    lastOpenedEpisodeKey: MutableState<String?>,
    currentLine: MutableState<Line?>,
    item: SeriesItem,
) {
    viewModel.recordWatched("series", item.seriesId)
    // Season and last-episode state belong to the previously selected series; they are cleared
    // only when a different series is opened, so reopening the same one keeps the user's place.
    if (item.seriesId != selectedSeries.value?.seriesId) {
        selectedSeason.value = null
        lastOpenedEpisodeKey.value = null
    }
    // The selection is assigned after the comparison above; assigning it first would make the ids
    // always match and the reset would never run.
    selectedSeries.value = item
    // Without a current line no detail load is started, but the detail screen is still navigated
    // to with the new selection.
    currentLine.value?.let { viewModel.loadSeriesDetail(it, item.seriesId) }
    navController.navigate("series_detail")
}
