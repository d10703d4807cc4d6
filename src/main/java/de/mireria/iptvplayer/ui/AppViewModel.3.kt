/*
 * Exposes UI settings held by UiSettingsRepository as read-only StateFlows and passes each change
 * request on to the matching repository. Every setter launches a coroutine in viewModelScope and
 * returns at once. The write therefore finishes later, and it is cancelled if the view model is
 * cleared first. Episode favorites take a two-step path: the local repository toggles the key and
 * returns the new list, and that list is then sent to FavoritesApi.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.net.FavoritesApi
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.repository.WatchHistoryRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application context can be given to the repositories without
 * keeping any Activity.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = LineRepository(app)
    private val uiSettingsRepository = UiSettingsRepository(app)
    private val favoritesRepository = FavoritesRepository(app)
    private val watchHistoryRepository = WatchHistoryRepository(app)
    /**
     * These properties reuse the repository's own StateFlow objects, so collectors here see the
     * same values that UiSettingsRepository publishes.
     */
    val extraFavoritesListNames: StateFlow<List<String>> = uiSettingsRepository.extraFavoritesListNames
    val extraFavoritesListEnabled: StateFlow<List<Boolean>> = uiSettingsRepository.extraFavoritesListEnabled
    val vodSortMode: StateFlow<String> = uiSettingsRepository.vodSortMode
    val seriesSortMode: StateFlow<String> = uiSettingsRepository.seriesSortMode
    val vodHistory: StateFlow<List<String>> = uiSettingsRepository.vodHistory
    val seriesHistory: StateFlow<List<String>> = uiSettingsRepository.seriesHistory
    val parentalLockActive: StateFlow<Boolean> = uiSettingsRepository.parentalLockActive
    val lastRecoveryCode: StateFlow<String?> = uiSettingsRepository.lastRecoveryCode

    // User-configurable UI and personalization controls
    fun setRowFocusScalePercent(value: Int) {
        viewModelScope.launch { uiSettingsRepository.setRowFocusScalePercent(value) }
    }

    /**
     * The index picks which extra favorites list is renamed, and its valid range is enforced only
     * inside UiSettingsRepository, if anywhere.
     */
    fun setExtraFavoritesListName(index: Int, value: String) {
        viewModelScope.launch {
            uiSettingsRepository.setExtraFavoritesListName(index, value)
        }
    }

    fun setExtraFavoritesListEnabled(index: Int, enabled: Boolean) {
        viewModelScope.launch {
            uiSettingsRepository.setExtraFavoritesListEnabled(index, enabled)
        }
    }

    /**
     * mediaType and value are forwarded unchecked, so any mapping to a particular sort setting
     * happens in the repository.
     */
    fun setSortMode(mediaType: String, value: String) {
        viewModelScope.launch {
            uiSettingsRepository.setSortMode(mediaType, value)
        }
    }

    // ---- Episode favorites -----------------------------------------------

    /** Episode favorite keys for a line. */
    fun episodeFavoritesFor(lineId: String): Flow<List<String>> =
        favoritesRepository.favoritesFor(lineId, "episode")

    /** Toggles an episode favorite locally, then pushes the updated list. */
    fun toggleEpisodeFavorite(lineId: String, episodeKey: String) {
        viewModelScope.launch {
            // The push has to wait for the toggle because it sends the list that toggle returns.
            // With no rollback, the local change stays even if the push throws.
            val updated = favoritesRepository.toggle(lineId, episodeKey, "episode")
            FavoritesApi.push(lineId, updated, "episode")
        }
    }
    // ---- Watch history ---------------------------------------------------

    fun recordWatched(mediaType: String, id: String) {
        // Because recording is asynchronous, a read of the history right after this call may not
        // yet show the new entry.
        viewModelScope.launch {
            watchHistoryRepository.record(mediaType, id)
        }
    }

    fun removeFromHistory(mediaType: String, id: String) {
        viewModelScope.launch {
            watchHistoryRepository.remove(mediaType, id)
        }
    }

    fun clearHistory(mediaType: String) {
        viewModelScope.launch {
            watchHistoryRepository.clear(mediaType)
        }
    }
}
