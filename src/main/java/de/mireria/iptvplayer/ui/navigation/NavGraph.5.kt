package de.mireria.iptvplayer.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.data.repository.applyCategoryOrder
import de.mireria.iptvplayer.data.util.isRestrictedCategoryName
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.VodUiState
import de.mireria.iptvplayer.ui.screens.CategoryListScreen
import kotlinx.coroutines.flow.flowOf

// Category list for the live, video-on-demand and series tabs, including their
// favourites, filters, ordering and search state.
@Composable
internal fun categoryListContent(
    viewModel: AppViewModel,
    currentLine: MutableState<Line?>,
    selectedTab: MutableState<MediaTab>,
    activeExtraIndices: List<Int>,
    parentalLockActive: State<Boolean>,
    navController: NavHostController,
    activeExtraLists: List<String>,
    selectedCategory: MutableState<String?>,
    showFavoritesOnly: MutableState<Boolean>,
    activeExtraListIndex: MutableState<Int?>,
    showClassicChannelList: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pendingLockedCategory: MutableState<String?>,
    pendingLockedAction: MutableState<(() -> Unit)?>,
    vodHistory: State<List<String>>,
    vodSearchQuery: MutableState<String>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodGlobalSearch: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
    vodHandySucheStart: MutableState<Boolean>,
    seriesHistory: State<List<String>>,
    seriesSearchQuery: MutableState<String>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesGlobalSearch: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
    seriesHandySucheStart: MutableState<Boolean>,
) {
    val line = currentLine.value
    val tab = selectedTab.value
    // Edit mode is reset whenever the tab changes.
    val editMode = remember(tab) { mutableStateOf(false) }
    val channelsState = viewModel.channelsState.collectAsState()
    val vodState = viewModel.vodState.collectAsState()
    val seriesState = viewModel.seriesState.collectAsState()
    // Re-created only when the line id changes, so the flow is not rebuilt on every recomposition.
    // With no line the count falls back to an empty list.
    val favorites = remember(line?.id) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf<List<String>>(emptyList())
    }.collectAsState(initial = emptyList())
    // One list per extra favourites slot. Sizes below are looked up by the active indices, and a
    // missing slot counts as zero.
    val extraFavoritesLists = remember(line?.id) {
        line?.let { viewModel.allExtraFavoritesFor(it.id) }
            ?: flowOf<List<List<String>>>(emptyList())
    }.collectAsState(initial = emptyList())
    val vodFavorites = remember(line?.id) {
        line?.let { viewModel.vodFavoritesFor(it.id) } ?: flowOf<List<String>>(emptyList())
    }.collectAsState(initial = emptyList())
    val seriesFavorites = remember(line?.id) {
        line?.let { viewModel.seriesFavoritesFor(it.id) } ?: flowOf<List<String>>(emptyList())
    }.collectAsState(initial = emptyList())
    val categoryFilter = remember(line?.id, tab) {
        // Keyed on both the line and the tab because filters are stored per line and per tab
        // storage key; with no line an empty set is used, so nothing is hidden.
        line?.let { viewModel.categoryFilterFor(it.id, selectedTab.value.storageKey) }
            ?: flowOf<Set<String>>(emptySet())
    }.collectAsState(initial = emptySet())
    val categoryOrder = remember(line?.id, tab) {
        // Same keys as the filter: each tab of each line has its own saved order. An empty order
        // leaves the alphabetical sort unchanged.
        line?.let { viewModel.categoryOrderFor(it.id, selectedTab.value.storageKey) }
            ?: flowOf<List<String>>(emptyList())
    }.collectAsState(initial = emptyList())

    // Keyed on edit mode so leaving edit mode reloads the categories once; while editing, no
    // reload runs, which keeps the list stable as categories are hidden or reordered.
    LaunchedEffect(tab, line, editMode.value) {
        if (line != null && !editMode.value) {
            // Reads the tab through selectedTab rather than the captured tab, which is the same
            // value here because tab is one of the keys.
            viewModel.reloadCategories(line.id, selectedTab.value.storageKey)
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (selectedTab.value) {
            MediaTab.LIVE -> {
                // Live categories are counted from the loaded channel list.
                val categories = (channelsState.value as? ChannelsUiState.Loaded)
                    ?.channels
                    ?.groupingBy { it.groupTitle }
                    ?.eachCount()
                    ?.toList()
                    ?.sortedBy { it.first }
                    ?.let { applyCategoryOrder(it, categoryOrder.value) { c -> c.first } }
                    .orEmpty()
                // Idle counts as loading, so the screen shows progress before the first load
                // starts rather than an empty category list.
                val categoriesLoading = channelsState.value.let {
                    it is ChannelsUiState.Loading || it is ChannelsUiState.Idle
                }
                // Null unless the state is an error, so the error text disappears as soon as a
                // reload starts.
                val channelsError = (channelsState.value as? ChannelsUiState.Error)?.message
                CategoryListScreen(
                    isLoading = categoriesLoading,
                    errorMessage = channelsError,
                    categories = categories,
                    selectedFilter = categoryFilter.value,
                    editMode = editMode.value,
                    onToggleEditMode = { editMode.value = !editMode.value },
                    onToggleCategoryFilter = { name ->
                        line?.let { viewModel.toggleCategoryFilter(it.id, selectedTab.value.storageKey, name) }
                    },
                    onClearFilter = {
                        line?.let { viewModel.clearCategoryFilter(it.id, selectedTab.value.storageKey) }
                    },
                    onPreselectGermany = {
                        line?.let {
                            // Keeps only the German categories of the list shown visible.
                            viewModel.preselectGermanCategories(
                                it.id, selectedTab.value.storageKey, categories.map { c -> c.first },
                            )
                        }
                    },
                    favoritesCount = favorites.value.size,
                    lastSelectedCategory = selectedCategory.value,
                    onCategorySelected = { name ->
                        withParentalCheck(
                            parentalLockActive, pinError, pendingLockedCategory, pendingLockedAction, name,
                        ) {
                            // Runs only once the parental check passes. Selecting a category
                            // clears the favourites and extra-list modes, so the channel list
                            // shows that category alone.
                            selectedCategory.value = name
                            showFavoritesOnly.value = false
                            // null means no extra favourites list is active.
                            activeExtraListIndex.value = null
                            showClassicChannelList.value = false
                            // Navigates only after all the flags are set, so the destination reads
                            // the new selection on its first frame.
                            navController.navigate("live_channels")
                        }
                    },
                    onFavoritesSelected = {
                        showFavoritesOnly.value = true
                        activeExtraListIndex.value = null
                        showClassicChannelList.value = false
                        navController.navigate("live_channels")
                    },
                    extraFavoritesLabels = activeExtraLists,
                    extraFavoritesCounts = activeExtraIndices.map { i ->
                        extraFavoritesLists.value.getOrElse(i) { emptyList() }.size
                    },
                    onExtraFavoritesSelected = { i ->
                        activeExtraListIndex.value = activeExtraIndices[i]
                        showFavoritesOnly.value = false
                        showClassicChannelList.value = false
                        navController.navigate("live_channels")
                    },
                )
            }
            MediaTab.VOD -> {
                // Categories are sorted by name first, then the saved order is applied on top. For
                // example, counts {"News":3, "Action":5} sort to Action, News, and a saved order
                // of [News] moves News to the front.
                val categories = (vodState.value as? VodUiState.Loaded)
                    ?.categoryCounts
                    ?.toList()
                    ?.sortedBy { it.first }
                    ?.let { applyCategoryOrder(it, categoryOrder.value) { c -> c.first } }
                    .orEmpty()
                val vodLoading = vodState.value.let {
                    it is VodUiState.Loading || it is VodUiState.Idle
                }
                val vodError = (vodState.value as? VodUiState.Error)?.message
                // The count of recently added titles is zero until the items have loaded.
                val newestCount = (vodState.value as? VodUiState.Loaded)
                    ?.items
                    ?.count { isRecentlyAdded(it.addedAt) } ?: 0
                // Search fields appear only on the VOD and series tabs. The live tab leaves them
                // off.
                CategoryListScreen(
                    isLoading = vodLoading,
                    errorMessage = vodError,
                    categories = categories,
                    selectedFilter = categoryFilter.value,
                    editMode = editMode.value,
                    onToggleEditMode = { editMode.value = !editMode.value },
                    onToggleCategoryFilter = { name ->
                        line?.let { viewModel.toggleCategoryFilter(it.id, selectedTab.value.storageKey, name) }
                    },
                    onClearFilter = {
                        line?.let { viewModel.clearCategoryFilter(it.id, selectedTab.value.storageKey) }
                    },
                    onPreselectGermany = {
                        line?.let {
                            // Keeps only the German categories of the list shown visible.
                            viewModel.preselectGermanCategories(
                                it.id, selectedTab.value.storageKey, categories.map { c -> c.first },
                            )
                        }
                    },
                    favoritesCount = vodFavorites.value.size,
                    lastSelectedCategory = selectedCategory.value,
                    onCategorySelected = { name ->
                        withParentalCheck(
                            parentalLockActive, pinError, pendingLockedCategory, pendingLockedAction, name,
                        ) {
                            // The four VOD view modes are mutually exclusive. Each entry point
                            // sets its own flag and clears the other three before navigating.
                            selectedCategory.value = name
                            showVodFavoritesOnly.value = false
                            showVodNewestOnly.value = false
                            showVodGlobalSearch.value = false
                            showVodRecentOnly.value = false
                            navController.navigate("vod_list")
                        }
                    },
                    onFavoritesSelected = {
                        showVodFavoritesOnly.value = true
                        showVodNewestOnly.value = false
                        showVodGlobalSearch.value = false
                        showVodRecentOnly.value = false
                        navController.navigate("vod_list")
                    },
                    newestCount = newestCount,
                    onNewestSelected = {
                        showVodNewestOnly.value = true
                        showVodFavoritesOnly.value = false
                        showVodGlobalSearch.value = false
                        showVodRecentOnly.value = false
                        navController.navigate("vod_list")
                    },
                    recentCount = vodHistory.value.size,
                    onRecentSelected = {
                        showVodRecentOnly.value = true
                        showVodNewestOnly.value = false
                        showVodFavoritesOnly.value = false
                        showVodGlobalSearch.value = false
                        navController.navigate("vod_list")
                    },
                    showSearch = true,
                    searchQuery = vodSearchQuery.value,
                    onSearchQueryChange = { q -> vodSearchQuery.value = q },
                    onSearchSubmit = {
                        showVodGlobalSearch.value = true
                        showVodFavoritesOnly.value = false
                        showVodNewestOnly.value = false
                        showVodRecentOnly.value = false
                        navController.navigate("vod_list")
                    },
                    onHandySuche = {
                        showVodGlobalSearch.value = true
                        showVodFavoritesOnly.value = false
                        showVodNewestOnly.value = false
                        showVodRecentOnly.value = false
                        vodSearchQuery.value = ""
                        vodHandySucheStart.value = true
                        navController.navigate("vod_list")
                    },
                )
            }
            // Mirrors the VOD branch, using the series state, favourites, history and flags.
            MediaTab.SERIES -> {
                val categories = (seriesState.value as? SeriesUiState.Loaded)
                    ?.categoryCounts
                    ?.toList()
                    ?.sortedBy { it.first }
                    ?.let { applyCategoryOrder(it, categoryOrder.value) { c -> c.first } }
                    .orEmpty()
                val seriesLoading = seriesState.value.let {
                    it is SeriesUiState.Loading || it is SeriesUiState.Idle
                }
                val seriesError = (seriesState.value as? SeriesUiState.Error)?.message
                // The count of recently added series is zero until the items have loaded.
                val newestCount = (seriesState.value as? SeriesUiState.Loaded)
                    ?.items
                    ?.count { isRecentlyAdded(it.addedAt) } ?: 0
                CategoryListScreen(
                    isLoading = seriesLoading,
                    errorMessage = seriesError,
                    categories = categories,
                    selectedFilter = categoryFilter.value,
                    editMode = editMode.value,
                    onToggleEditMode = { editMode.value = !editMode.value },
                    onToggleCategoryFilter = { name ->
                        line?.let { viewModel.toggleCategoryFilter(it.id, selectedTab.value.storageKey, name) }
                    },
                    onClearFilter = {
                        line?.let { viewModel.clearCategoryFilter(it.id, selectedTab.value.storageKey) }
                    },
                    onPreselectGermany = {
                        line?.let {
                            // Keeps only the German categories of the list shown visible.
                            viewModel.preselectGermanCategories(
                                it.id, selectedTab.value.storageKey, categories.map { c -> c.first },
                            )
                        }
                    },
                    favoritesCount = seriesFavorites.value.size,
                    lastSelectedCategory = selectedCategory.value,
                    onCategorySelected = { name ->
                        withParentalCheck(
                            parentalLockActive, pinError, pendingLockedCategory, pendingLockedAction, name,
                        ) {
                            // Clears every other series view mode so only the chosen category is
                            // listed.
                            selectedCategory.value = name
                            showSeriesFavoritesOnly.value = false
                            showSeriesNewestOnly.value = false
                            showSeriesGlobalSearch.value = false
                            showSeriesRecentOnly.value = false
                            // The series list reads these flags when it opens, so all of them are
                            // set before navigating.
                            navController.navigate("series_list")
                        }
                    },
                    onFavoritesSelected = {
                        showSeriesFavoritesOnly.value = true
                        showSeriesNewestOnly.value = false
                        showSeriesGlobalSearch.value = false
                        showSeriesRecentOnly.value = false
                        navController.navigate("series_list")
                    },
                    newestCount = newestCount,
                    onNewestSelected = {
                        showSeriesNewestOnly.value = true
                        showSeriesFavoritesOnly.value = false
                        showSeriesGlobalSearch.value = false
                        showSeriesRecentOnly.value = false
                        navController.navigate("series_list")
                    },
                    recentCount = seriesHistory.value.size,
                    onRecentSelected = {
                        showSeriesRecentOnly.value = true
                        showSeriesNewestOnly.value = false
                        showSeriesFavoritesOnly.value = false
                        showSeriesGlobalSearch.value = false
                        navController.navigate("series_list")
                    },
                    showSearch = true,
                    searchQuery = seriesSearchQuery.value,
                    onSearchQueryChange = { q -> seriesSearchQuery.value = q },
                    onSearchSubmit = {
                        showSeriesGlobalSearch.value = true
                        showSeriesFavoritesOnly.value = false
                        showSeriesNewestOnly.value = false
                        showSeriesRecentOnly.value = false
                        navController.navigate("series_list")
                    },
                    onHandySuche = {
                        showSeriesGlobalSearch.value = true
                        showSeriesFavoritesOnly.value = false
                        showSeriesNewestOnly.value = false
                        showSeriesRecentOnly.value = false
                        seriesSearchQuery.value = ""
                        seriesHandySucheStart.value = true
                        navController.navigate("series_list")
                    },
                )
            }
        }
    }
}

/**
 * Runs [action] at once, or, while the parental lock is on and [category] looks restricted, keeps
 * it pending behind the PIN dialog of IptvNavGraph.
 */
private fun withParentalCheck(
    parentalLockActive: State<Boolean>,
    pinError: MutableState<String?>,
    pendingLockedCategory: MutableState<String?>,
    pendingLockedAction: MutableState<(() -> Unit)?>,
    category: String,
    action: () -> Unit,
) {
    if (parentalLockActive.value && isRestrictedCategoryName(category)) {
        pinError.value = null
        pendingLockedAction.value = action
        pendingLockedCategory.value = category
    } else {
        action()
    }
}
