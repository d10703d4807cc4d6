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
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.data.net.XtreamUrls
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.data.util.isGermanCategoryName
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.components.SortMode
import de.mireria.iptvplayer.ui.screens.MovieListScreen
import kotlinx.coroutines.flow.flowOf

/**
 * VOD film list — tap opens player.
 */
@Composable
internal fun vodListContent(
    viewModel: AppViewModel,
    vodHistory: State<List<String>>,
    navController: NavHostController,
    vodHandySucheStart: MutableState<Boolean>,
    selectedCategory: MutableState<String?>,
    currentLine: MutableState<Line?>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
    showVodGlobalSearch: MutableState<Boolean>,
    lastOpenedVodId: MutableState<String?>,
    watchedKeys: State<Set<String>>,
    savedVodSortMode: State<String?>,
    vodSearchQuery: MutableState<String>,
    playerChannels: MutableState<List<Channel>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Reset the one-shot Handy-Suche start flag once this screen has consumed it.
    LaunchedEffect(Unit) {
        // Runs once per entry into this screen, after the flag has been read below for this
        // composition.
        vodHandySucheStart.value = false
    }

    val state by viewModel.vodState.collectAsState()
    val category = selectedCategory.value
    val line = currentLine.value
    val vodFavoritesOnly = showVodFavoritesOnly.value
    val vodNewestOnly = showVodNewestOnly.value
    val vodRecentOnly = showVodRecentOnly.value
    val vodGlobalSearch = showVodGlobalSearch.value
    // Keyed on the line id so switching lines swaps the favorites flow; with no line an empty list
    // is shown instead of stale favorites.
    val vodFavorites by remember(line?.id) {
        line?.let { viewModel.vodFavoritesFor(it.id) } ?: flowOf(emptyList<String>())
    }.collectAsState(initial = emptyList())
    // An empty filter set means every non-XXX category is visible in the aggregated views.
    val vodCategoryFilter by remember(line?.id) {
        line?.let { viewModel.categoryFilterFor(it.id, "vod") }
            ?: flowOf(emptySet<String>())
    }.collectAsState(initial = emptySet<String>())

    // Non-XXX movies, restricted to the chosen VOD categories when a category filter is set.
    fun isVisibleForAggregatedView(item: VodItem): Boolean {
        // Matching is case-insensitive and anywhere in the group title, so any group containing
        // "xxx" is hidden from aggregated views.
        val isXxx = item.groupTitle.contains("xxx", ignoreCase = true)
        val isVisible = vodCategoryFilter.isEmpty() || item.groupTitle in vodCategoryFilter
        return !isXxx && isVisible
    }

    // Passed to the list as a seed so it can return to the last opened movie.
    val lastOpenedSeed: String? = lastOpenedVodId.value
    // The newest view always sorts by newest; otherwise the persisted sort mode applies.
    val sortMode = if (vodNewestOnly) SortMode.Newest
    else savedVodSortMode.value?.let { runCatching { SortMode.valueOf(it) }.getOrNull() }
        ?: SortMode.NameAsc
    MovieListScreen(
        state,
        { vod: VodItem ->
            when {
                // Priority: favorites > newest > recently viewed > global search > category.
                vodFavoritesOnly -> vodFavorites.contains(vod.vodId)
                // The newest view also keeps only German category names and recently added items,
                // on top of the aggregated visibility rule.
                vodNewestOnly -> {
                    isVisibleForAggregatedView(vod) &&
                        isGermanCategoryName(vod.groupTitle) &&
                        isRecentlyAdded(vod.addedAt)
                }
                // History is read fresh on each evaluation, so removals from the recent view take
                // effect immediately.
                vodRecentOnly -> vodHistory.value.contains(vod.vodId)
                vodGlobalSearch -> isVisibleForAggregatedView(vod)
                else -> vod.groupTitle == category
            }
        },
        line,
        vodFavorites,
        { vod: VodItem -> line?.let { viewModel.toggleVodFavorite(it.id, vod.vodId) } },
        watchedKeys.value,
        if (vodRecentOnly) vodHistory.value else if (vodFavoritesOnly) vodFavorites else null,
        if (vodRecentOnly) { movie: VodItem -> viewModel.removeFromHistory("vod", movie.vodId) } else null,
        if (vodRecentOnly) { { viewModel.clearHistory("vod") } } else null,
        lastOpenedSeed,
        sortMode,
        { mode: SortMode ->
            if (!vodNewestOnly) viewModel.setSortMode("vod", mode.name)
        },
        if (vodGlobalSearch) vodSearchQuery.value else "",
        vodHandySucheStart.value,
        vodGlobalSearch,
        { vod: VodItem ->
            viewModel.recordWatched("vod", vod.vodId)
            lastOpenedVodId.value = vod.vodId
            // With no current line the URL falls back to an empty string rather than null, so the
            // Channel is always built.
            val url = line?.let { XtreamUrls.vodStreamUrl(it, vod.vodId, vod.extension) }.orEmpty()
            playerChannels.value = listOf(
                Channel(null, vod.name, vod.logoUrl, vod.groupTitle, url)
            )
            // Index 0 is the only valid index, because the channel list holds exactly one entry.
            playerStartIndex.value = 0
            playerIsLive.value = false
            playerSeriesId.value = null
            // Only the movie key is recorded as content key; the series id is cleared just above
            // so no series context leaks from a previous episode.
            playerContentKeys.value = listOf(WatchedRepository.movieKey(vod.vodId))
            playerCatchUpProgram.value = null
            // All player state is written before navigating so the player screen reads a complete,
            // consistent single-movie setup on first composition.
            navController.navigate("player")
        }
    )
}
