package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

private fun getSeriesSearchQuery(state: MutableState<String>): String = state.value
private fun <T> setShowSeriesRecentOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowSeriesNewestOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowSeriesFavoritesOnly(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowSeriesGlobalSearch(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSeriesSearchQuery(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSeriesHandySucheStart(state: MutableState<T>, value: T) { state.value = value }

// Click handlers for the series list that set the series filter states and navigate to the
// series list.

private fun openRecentSeries(
    navController: NavHostController,
    showSeriesRecentOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesGlobalSearch: MutableState<Boolean>,
) {
    // The recent, newest, favorites and global-search flags are set so that exactly one is true.
    // Each handler clears the other three, so leftover filters never combine.
    setShowSeriesRecentOnly(showSeriesRecentOnly, true)
    setShowSeriesNewestOnly(showSeriesNewestOnly, false)
    setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, false)
    setShowSeriesGlobalSearch(showSeriesGlobalSearch, false)
    navController.navigate("series_list")
}

private fun openSeriesSearch(
    navController: NavHostController,
    seriesSearchQuery: MutableState<String>,
    showSeriesGlobalSearch: MutableState<Boolean>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
) {
    // A blank or whitespace-only query does nothing: no flag changes and no navigation, so the
    // current list view is kept.
    if (getSeriesSearchQuery(seriesSearchQuery).isNotBlank()) {
        setShowSeriesGlobalSearch(showSeriesGlobalSearch, true)
        setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, false)
        setShowSeriesNewestOnly(showSeriesNewestOnly, false)
        setShowSeriesRecentOnly(showSeriesRecentOnly, false)
        navController.navigate("series_list")
    }
}

private fun openHandySuche(
    navController: NavHostController,
    showSeriesGlobalSearch: MutableState<Boolean>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
    seriesSearchQuery: MutableState<String>,
    seriesHandySucheStart: MutableState<Boolean>,
) {
    setShowSeriesGlobalSearch(showSeriesGlobalSearch, true)
    setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, false)
    setShowSeriesNewestOnly(showSeriesNewestOnly, false)
    setShowSeriesRecentOnly(showSeriesRecentOnly, false)
    // The query is reset to empty, so global search starts with no text rather than reusing the
    // last one.
    setSeriesSearchQuery(seriesSearchQuery, "")
    setSeriesHandySucheStart(seriesHandySucheStart, true)
    // Navigation comes last, after every flag and the query are set.
    navController.navigate("series_list")
}
