/*
 * Connects UI actions to local favorite, pinned-channel and reminder storage. Each favorite change
 * runs in viewModelScope: it first writes to FavoritesRepository, then pushes the resulting list
 * to FavoritesApi under the same line id and list key, so local and remote copies stay in step.
 * Read methods return the repositories' Flows directly. Extra lists are addressed by an index that
 * FavoriteLists.extraKey turns into a list key. The lateinit properties must be assigned before
 * any method runs.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.FavoriteLists
import de.mireria.iptvplayer.data.model.getFavoriteKey
import de.mireria.iptvplayer.data.net.FavoritesApi
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.PinnedChannelsRepository
import de.mireria.iptvplayer.erinnerung.Erinnerung
import de.mireria.iptvplayer.erinnerung.Erinnerungen
import de.mireria.iptvplayer.ui.util.formatEpgTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class AppViewModel(application: Application)
    : AndroidViewModel(application) {
    /**
     * Reading any of these lateinit properties before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: LineRepository
    private lateinit var favoritesRepository: FavoritesRepository
    private lateinit var pinnedChannelsRepository: PinnedChannelsRepository
    /**
     * Only this class can replace this flow; callers can only read it.
     */
    lateinit var erinnerungen: StateFlow<Set<String>>
        private set


    /** Favoritenliste für [mediaType] neu ordnen, lokal speichern und übertragen. */
    fun reorderMediaFavorites(lineId: String, favorites: List<String>, mediaType: String) {
        // The local order is stored first, then the caller's list is pushed unchanged. The push
        // never reads back what setOrder stored.
        viewModelScope.launch {
            favoritesRepository.setOrder(lineId, favorites, mediaType)
            FavoritesApi.push(lineId, favorites, mediaType)
        }
    }

    fun toggleVodFavorite(lineId: String, vodId: String) {
        viewModelScope.launch {
            // toggle returns the list after adding or removing the id. Pushing that result sends
            // the same state that was stored locally.
            val updated = favoritesRepository.toggle(lineId, vodId, "vod")
            FavoritesApi.push(lineId, updated, "vod")
        }
    }

    fun seriesFavoritesFor(lineId: String): Flow<List<String>> =
        favoritesRepository.favoritesFor(lineId, "series")

    fun toggleSeriesFavorite(lineId: String, seriesId: String) {
        viewModelScope.launch {
            val updated = favoritesRepository.toggle(lineId, seriesId, "series")
            FavoritesApi.push(lineId, updated, "series")
        }
    }

    fun extraFavoritesFor(lineId: String, index: Int): Flow<List<String>> =
        favoritesRepository.favoritesFor(lineId, FavoriteLists.extraKey(index))

    /**
     * combine emits only after every per-key flow has produced a value, then again whenever any
     * list changes. The outer list follows the order of EXTRA_KEYS.
     */
    fun allExtraFavoritesFor(lineId: String): Flow<List<List<String>>> =
        FavoriteLists.EXTRA_KEYS.map { favoritesRepository.favoritesFor(lineId, it) }.let {
            combine(it) { arrays -> arrays.toList() }
        }

    /** Fügt einen Eintrag der Extra-Favoritenliste [index] hinzu bzw. entfernt ihn. */
    fun toggleExtraFavorite(lineId: String, channelKey: String, index: Int) {
        // The key is computed once, so toggle and push always target the same list.
        val liste = FavoriteLists.extraKey(index)
        viewModelScope.launch {
            val updated = favoritesRepository.toggle(lineId, channelKey, liste)
            FavoritesApi.push(lineId, updated, liste)
        }
    }

    /** Extra-Favoritenliste [index] neu ordnen. */
    fun reorderExtraFavorites(lineId: String, favorites: List<String>, index: Int) {
        val liste = FavoriteLists.extraKey(index)
        viewModelScope.launch {
            favoritesRepository.setOrder(lineId, favorites, liste)
            FavoritesApi.push(lineId, favorites, liste)
        }
    }

    fun pinnedChannelsFor(lineId: String, group: String): Flow<List<String>> =
        pinnedChannelsRepository.pinned(lineId, group)

    /** Erinnerung für eine Sendung setzen bzw. entfernen. */
    fun erinnerungUmschalten(channel: Channel, program: EpgProgram,
                             rueckmeldung: (String) -> Unit) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // The channel's favorite key identifies the channel, and the program's start and stop
            // times identify the show.
            val erinnerung = Erinnerung(
                channel.getFavoriteKey(), channel.name, program.title,
                program.start, program.stop)
            val gesetzt = Erinnerungen.umschalten(app, erinnerung)
            // gesetzt is true when the reminder now exists. The message then shows the program's
            // formatted start time.
            val text = if (gesetzt)
                "Erinnerung gesetzt – eine Minute vor ${formatEpgTime(program.start)} " +
                    "kommt ein Hinweis" else "Erinnerung entfernt"
            // The callback runs only if the coroutine is not cancelled before this point.
            rueckmeldung(text)
        }
    }

}
