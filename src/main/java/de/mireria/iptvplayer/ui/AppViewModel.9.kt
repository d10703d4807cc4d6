/*
 * Holds the series catalog and series-detail loading states for a line and passes favorite edits
 * to local storage and a remote API. A series list load reads the selected series categories and
 * shows a matching cached catalog at once. It fetches over the network when no fresh cache
 * applies, then writes the result back to the cache. A detail load sets Loading, then Loaded or
 * Error, and resetSeriesDetail returns it to Idle. Each favorite edit runs in one coroutine that
 * updates the repository first and then pushes the list remotely.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.FavoritesApi
import de.mireria.iptvplayer.data.net.XtreamSeriesFetcher
import de.mireria.iptvplayer.data.repository.CatalogCacheRepository
import de.mireria.iptvplayer.data.repository.CategoryFilterRepository
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only one series list load runs at a time, so a call made while this job is active returns at
     * once, even when force is set.
     */
    private var seriesLoadJob: Job? = null
    /**
     * The category filter that the current series state was built for, compared with the freshly
     * read selection so that a changed filter triggers a new load.
     */
    private var seriesLoadedFilter: Set<String>? = null

    private lateinit var repository: LineRepository
    private lateinit var favoritesRepository: FavoritesRepository
    private lateinit var categoryFilterRepository: CategoryFilterRepository
    private lateinit var catalogCacheRepository: CatalogCacheRepository

    private val _seriesState = MutableStateFlow<SeriesUiState>(SeriesUiState.Idle)
    private val _seriesDetailState = MutableStateFlow<SeriesDetailUiState>(SeriesDetailUiState.Idle)

    fun loadSeriesListIfNeeded(line: Line, force: Boolean) {
        if (seriesLoadJob?.isActive == true) return
        seriesLoadJob = viewModelScope.launch {
            val selected = categoryFilterRepository.selectedCategories(line.id, "series").first()
            // Returns early when not forced, the state is not Idle and the filter is unchanged.
            // For example, with {a} loaded and {a, b} now selected, the comparison fails and
            // loading goes on; an Error state under the same filter also returns early.
            if (!force && (_seriesState.value !is SeriesUiState.Idle) && seriesLoadedFilter == selected) return@launch

            // Stale-While-Revalidate: passender Cache wird sofort angezeigt und
            // erst nach Ablauf von sieben Tagen im Hintergrund erneuert.
            val cached = if (!force) {
                // A cache entry saved under a different filter is ignored, so its items are never
                // shown for the current selection.
                catalogCacheRepository.readSeries(line.id)?.takeIf { it.filter == selected }
            } else null
            if (cached != null) {
                _seriesState.value = SeriesUiState.Loaded(cached.items, cached.categoryCounts)
                seriesLoadedFilter = selected
                // Within the age limit the cached state is final; older entries stay visible while
                // the fetch below runs.
                if (System.currentTimeMillis() - cached.savedAt < 604_800_000L) {
                    return@launch
                }
            } else {
                _seriesState.value = SeriesUiState.Loading
            }

            try {
                val catalog = XtreamSeriesFetcher.fetchSeriesList(line, selected)
                seriesLoadedFilter = selected
                _seriesState.value = SeriesUiState.Loaded(items = catalog.items, categoryCounts = catalog.categoryCounts)
                // The cache is written after the state is set, stamped with the current time that
                // the age check above compares against.
                catalogCacheRepository.saveSeries(
                    line.id,
                    CatalogCacheRepository.CachedSeries(catalog.items, catalog.categoryCounts, selected, System.currentTimeMillis()),
                )
            } catch (e: Exception) {
                // Once a cache is shown, a failure keeps it visible instead of replacing it with
                // an error; OutOfMemoryError needs its own catch because it is not an Exception.
                if (cached == null) _seriesState.value = SeriesUiState.Error(e.message ?: "Unbekannter Fehler beim Laden der Serien")
            } catch (e: OutOfMemoryError) {
                if (cached == null) _seriesState.value = SeriesUiState.Error("Zu wenig Speicher, um den Serien-Katalog zu laden")
            }
        }
    }

    // Lädt Sender, VOD und Serien erneut; VOD und Serien mit force, also
    // ohne Abkürzung über den Cache.
    fun refreshEverything(line: Line) {
        loadChannels(line)
        loadVodIfNeeded(line, force = true)
        loadSeriesListIfNeeded(line, force = true)
    }

    fun loadSeriesDetail(line: Line, seriesId: String) {
        // Calls are not cancelled or serialized, so when they overlap the fetch that finishes last
        // sets the final state.
        viewModelScope.launch {
            _seriesDetailState.value = SeriesDetailUiState.Loading
            _seriesDetailState.value = try {
                SeriesDetailUiState.Loaded(XtreamSeriesFetcher.fetchEpisodes(line, seriesId))
            } catch (e: Exception) {
                SeriesDetailUiState.Error(e.message ?: "Unbekannter Fehler beim Laden der Episoden")
            } catch (e: OutOfMemoryError) {
                SeriesDetailUiState.Error("Zu wenig Speicher, um die Episoden zu laden")
            }
        }
    }

    fun resetSeriesDetail() { _seriesDetailState.value = SeriesDetailUiState.Idle }

    fun favoritesFor(lineId: String): Flow<List<String>> = favoritesRepository.favoritesFor(lineId)

    fun toggleFavorite(lineId: String, channelKey: String) {
        viewModelScope.launch {
            // toggle returns the whole updated list, and that full list is pushed rather than the
            // single change.
            val updated = favoritesRepository.toggle(lineId, channelKey)
            FavoritesApi.push(lineId, updated)
        }
    }

    fun reorderFavorites(lineId: String, favorites: List<String>) {
        viewModelScope.launch {
            favoritesRepository.setOrder(lineId, favorites)
            FavoritesApi.push(lineId, favorites)
        }
    }

    /**
     * Differs from favoritesFor only by passing "vod" as a second argument.
     */
    fun vodFavoritesFor(lineId: String): Flow<List<String>> = favoritesRepository.favoritesFor(lineId, "vod")
}
