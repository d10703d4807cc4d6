package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.VodUiState

fun isEditMode(editMode: MutableState<Boolean>): Boolean = editMode.value

private fun setEditMode(editMode: MutableState<Boolean>, enabled: Boolean) {
    editMode.value = enabled
}

private fun currentTab(selectedTab: MutableState<MediaTab>): MediaTab = selectedTab.value
private fun vodSearchQueryOf(vodSearchQuery: MutableState<String>): String = vodSearchQuery.value
private fun <T> setSelectedCategory(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowFavoritesOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setActiveExtraListIndex(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowClassicChannelList(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowVodFavoritesOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowVodNewestOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowVodGlobalSearch(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowVodRecentOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setVodSearchQuery(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setVodHandySucheStart(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowSeriesFavoritesOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowSeriesNewestOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowSeriesGlobalSearch(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowSeriesRecentOnly(state: MutableState<T>, value: T) { state.value = value }

private fun channelsUiState(channelsState: State<ChannelsUiState>): ChannelsUiState  = channelsState.value
private fun vodUiState(vodState: State<VodUiState>): VodUiState = vodState.value
private fun seriesUiState(seriesState: State<SeriesUiState>): SeriesUiState        = seriesState.value
private fun favoritesOf(
    favorites: State<List<String>>,
): List<String> = favorites.value
private fun extraFavoritesListsOf(
    extraFavoritesLists: State<List<List<String>>>,
): List<List<String>> = extraFavoritesLists.value
private fun vodFavoritesOf(
    vodFavorites: State<List<String>>,
): List<String> = vodFavorites.value
private fun seriesFavoritesOf(
    seriesFavorites: State<List<String>>,
): List<String> = seriesFavorites.value

private fun categoryFilterOf(
    categoryFilter: State<Set<String>>,
): Set<String> = categoryFilter.value
private fun categoryOrderOf(
    categoryOrder: State<List<String>>,
): List<String> = categoryOrder.value

private fun onToggleCategory(
    line: Line?,
    viewModel: AppViewModel,
    selectedTab: MutableState<MediaTab>,
    category: String,
) {
    // A null line or a line without id returns early, so no filter is toggled; the filter is keyed
    // by line id and the storage key of the tab selected at call time.
    viewModel.toggleCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey, category)
}

private fun onClearCategories(line: Line?, viewModel: AppViewModel, selectedTab: MutableState<MediaTab>) {
    // Clears only the filter of the tab selected at call time; other tabs of the same line keep
    // theirs.
    viewModel.clearCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey)
}

private fun onPreselectGerman(
    line: Line?,
    viewModel: AppViewModel,
    categories: List<Pair<String, *>>, selectedTab: MutableState<MediaTab>,
) {
    viewModel.preselectGermanCategories(
        lineId = line?.id ?: return,
        mediaType = currentTab(selectedTab).storageKey,
        allCategories = categories.map { it.first },
    )
}

// --- Live: Navigation + Favoriten --------------------------------------------

private fun openLiveCategory(
    category: String,
    navController: NavHostController,
    selectedCategory: MutableState<String>,
    showFavoritesOnly: MutableState<Boolean>,
    activeExtraListIndex: MutableState<Int?>,
    showClassicChannelList: MutableState<Boolean>,
) {
    // Selecting a category turns off the favorites view, any extra list and the classic list, so
    // the channel screen shows exactly that category.
    setSelectedCategory(selectedCategory, category)
    setShowFavoritesOnly(showFavoritesOnly, false)
    setActiveExtraListIndex(activeExtraListIndex, null)
    setShowClassicChannelList(showClassicChannelList, false)
    navController.navigate("live_channels")
}

private fun openLiveFavorites(
    navController: NavHostController,
    showFavoritesOnly: MutableState<Boolean>,
    activeExtraListIndex: MutableState<Int?>,
    showClassicChannelList: MutableState<Boolean>,
) {
    // Favorites, an extra list and the classic list are mutually exclusive; the other two are
    // reset before navigating so a leftover flag cannot override the favorites view.
    setShowFavoritesOnly(showFavoritesOnly, true)
    setActiveExtraListIndex(activeExtraListIndex, null)
    setShowClassicChannelList(showClassicChannelList, false)
    navController.navigate("live_channels")
}

/**
 * Öffnet für Live die zusätzliche Favoritenliste, deren Index an [position]
 * in [activeExtraIndices] steht; liegt [position] außerhalb, wird kein
 * Index gesetzt.
 */
private fun openLiveExtraList(
    activeExtraIndices: List<Int>,
    navController: NavHostController,
    activeExtraListIndex: MutableState<Int?>,
    showFavoritesOnly: MutableState<Boolean>,
    showClassicChannelList: MutableState<Boolean>,
    position: Int,
) {
    // An out-of-range position yields null, which leaves no extra list active, so the screen opens
    // without one instead of throwing.
    setActiveExtraListIndex(activeExtraListIndex, activeExtraIndices.getOrNull(position))
    setShowFavoritesOnly(showFavoritesOnly, false)
    setShowClassicChannelList(showClassicChannelList, false)
    navController.navigate("live_channels")
}

// --- Filme (VOD): Kategoriefilter + Navigation -------------------------------

private fun onToggleVodCategory(
    line: Line?,
    viewModel: AppViewModel,
    selectedTab: MutableState<MediaTab>,
    category: String,
) {
    // Same storage as the live toggle: the key comes from the selected tab, not from this being
    // the VOD variant, so calling it while another tab is selected changes that tab's filter.
    viewModel.toggleCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey, category)
}

private fun onClearVodCategories(line: Line?, viewModel: AppViewModel, selectedTab: MutableState<MediaTab>) {
    viewModel.clearCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey)
}

private fun onPreselectVodGerman(
    line: Line?,
    viewModel: AppViewModel,
    categories: List<Pair<String, *>>, selectedTab: MutableState<MediaTab>,
) {
    viewModel.preselectGermanCategories(
        lineId = line?.id ?: return,
        mediaType = currentTab(selectedTab).storageKey,
        allCategories = categories.map { it.first },
    )
}

private fun openVodCategory(
    category: String,
    navController: NavHostController,
    selectedCategory: MutableState<String>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodGlobalSearch: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
) {
    // The four VOD views (favorites, newest, global search, recent) exclude each other; opening a
    // category clears all of them so the list is filtered by category alone.
    setSelectedCategory(selectedCategory, category)
    setShowVodFavoritesOnly(showVodFavoritesOnly, false)
    setShowVodNewestOnly(showVodNewestOnly, false)
    setShowVodGlobalSearch(showVodGlobalSearch, false)
    setShowVodRecentOnly(showVodRecentOnly, false)
    navController.navigate("vod_list")
}

private fun openVodFavorites(
    navController: NavHostController,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodGlobalSearch: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
) {
    // Exactly one VOD view flag is set to true and the other three are reset before navigating;
    // every openVod* function keeps this rule.
    setShowVodFavoritesOnly(showVodFavoritesOnly, true)
    setShowVodNewestOnly(showVodNewestOnly, false)
    setShowVodGlobalSearch(showVodGlobalSearch, false)
    setShowVodRecentOnly(showVodRecentOnly, false)
    navController.navigate("vod_list")
}

private fun openVodNewest(
    navController: NavHostController,
    showVodNewestOnly: MutableState<Boolean>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodGlobalSearch: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
) {
    setShowVodNewestOnly(showVodNewestOnly, true)
    setShowVodFavoritesOnly(showVodFavoritesOnly, false)
    setShowVodGlobalSearch(showVodGlobalSearch, false)
    setShowVodRecentOnly(showVodRecentOnly, false)
    navController.navigate("vod_list")
}

private fun openVodRecent(
    navController: NavHostController,
    showVodRecentOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodGlobalSearch: MutableState<Boolean>,
) {
    setShowVodRecentOnly(showVodRecentOnly, true)
    setShowVodNewestOnly(showVodNewestOnly, false)
    setShowVodFavoritesOnly(showVodFavoritesOnly, false)
    setShowVodGlobalSearch(showVodGlobalSearch, false)
    navController.navigate("vod_list")
}

private fun openVodSearch(
    navController: NavHostController,
    vodSearchQuery: MutableState<String>,
    showVodGlobalSearch: MutableState<Boolean>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
) {
    // A blank query does nothing: no flags change and no navigation happens, so an empty search
    // cannot replace the current list.
    if (vodSearchQueryOf(vodSearchQuery).isNotBlank()) {
        setShowVodGlobalSearch(showVodGlobalSearch, true)
        setShowVodFavoritesOnly(showVodFavoritesOnly, false)
        setShowVodNewestOnly(showVodNewestOnly, false)
        setShowVodRecentOnly(showVodRecentOnly, false)
        navController.navigate("vod_list")
    }
}

private fun openVodGlobalSearch(
    navController: NavHostController,
    showVodGlobalSearch: MutableState<Boolean>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
    vodSearchQuery: MutableState<String>,
    vodHandySucheStart: MutableState<Boolean>,
) {
    setShowVodGlobalSearch(showVodGlobalSearch, true)
    setShowVodFavoritesOnly(showVodFavoritesOnly, false)
    setShowVodNewestOnly(showVodNewestOnly, false)
    setShowVodRecentOnly(showVodRecentOnly, false)
    // Unlike openVodSearch, this starts with an empty query and sets the start flag, so the list
    // opens in search mode without a previous term.
    setVodSearchQuery(vodSearchQuery, "")
    setVodHandySucheStart(vodHandySucheStart, true)
    navController.navigate("vod_list")
}

// --- Serien ------------------------------------------------------------------

private fun onToggleSeriesCategory(
    line: Line?,
    viewModel: AppViewModel,
    selectedTab: MutableState<MediaTab>,
    category: String,
) {
    viewModel.toggleCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey, category)
}

private fun onClearSeriesCategories(line: Line?, viewModel: AppViewModel, selectedTab: MutableState<MediaTab>) {
    viewModel.clearCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey)
}

private fun onPreselectSeriesGerman(
    line: Line?,
    viewModel: AppViewModel,
    categories: List<Pair<String, *>>, selectedTab: MutableState<MediaTab>,
) {
    viewModel.preselectGermanCategories(
        lineId = line?.id ?: return,
        mediaType = currentTab(selectedTab).storageKey,
        allCategories = categories.map { it.first },
    )
}

private fun openSeriesCategory(
    category: String,
    navController: NavHostController,
    selectedCategory: MutableState<String>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesGlobalSearch: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
) {
    // As with VOD, the four series views exclude each other; a category opens with all of them
    // off.
    setSelectedCategory(selectedCategory, category)
    setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, false)
    setShowSeriesNewestOnly(showSeriesNewestOnly, false)
    setShowSeriesGlobalSearch(showSeriesGlobalSearch, false)
    setShowSeriesRecentOnly(showSeriesRecentOnly, false)
    navController.navigate("series_list")
}

private fun openSeriesFavorites(
    navController: NavHostController,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesGlobalSearch: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
) {
    // Exactly one series view flag is true after this call; the others are cleared before
    // navigating to series_list.
    setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, true)
    setShowSeriesNewestOnly(showSeriesNewestOnly, false)
    setShowSeriesGlobalSearch(showSeriesGlobalSearch, false)
    setShowSeriesRecentOnly(showSeriesRecentOnly, false)
    navController.navigate("series_list")
}

private fun openSeriesNewest(
    navController: NavHostController,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesGlobalSearch: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
) {
    // The newest view resets the other three series flags first so only one filter drives
    // series_list.
    setShowSeriesNewestOnly(showSeriesNewestOnly, true)
    setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, false)
    setShowSeriesGlobalSearch(showSeriesGlobalSearch, false)
    setShowSeriesRecentOnly(showSeriesRecentOnly, false)
    navController.navigate("series_list")
}

// Die Klick-Objekte NavGraphLambda68/79/155 öffnen eine Kategorie von Live, Filmen und Serien.
@Suppress("UNCHECKED_CAST")
internal fun runNavGraphLambda68(text: String, controller: NavHostController, s1: MutableState<*>, s2: MutableState<*>, s3: MutableState<*>, s4: MutableState<*>) =
    openLiveCategory(text, controller, s1 as MutableState<String>, s2 as MutableState<Boolean>, s3 as MutableState<Int?>, s4 as MutableState<Boolean>)

@Suppress("UNCHECKED_CAST")
internal fun runNavGraphLambda79(text: String, controller: NavHostController, s1: MutableState<*>, s2: MutableState<*>, s3: MutableState<*>, s4: MutableState<*>, s5: MutableState<*>) =
    openVodCategory(text, controller, s1 as MutableState<String>, s2 as MutableState<Boolean>, s3 as MutableState<Boolean>, s4 as MutableState<Boolean>, s5 as MutableState<Boolean>)

@Suppress("UNCHECKED_CAST")
internal fun runNavGraphLambda155(text: String, controller: NavHostController, s1: MutableState<*>, s2: MutableState<*>, s3: MutableState<*>, s4: MutableState<*>, s5: MutableState<*>) =
    openSeriesCategory(text, controller, s1 as MutableState<String>, s2 as MutableState<Boolean>, s3 as MutableState<Boolean>, s4 as MutableState<Boolean>, s5 as MutableState<Boolean>)
