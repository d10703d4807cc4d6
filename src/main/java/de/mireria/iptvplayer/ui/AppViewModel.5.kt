/*
 * Exposes app state to the UI. One database instance feeds the line and watched repositories. Each
 * setting from the settings repository becomes a StateFlow that starts eagerly with a default
 * value, and each matching setter writes back in a coroutine on viewModelScope. The channel list
 * follows the selected line, and the EPG description store is closed whenever a new state stops
 * holding it. Online checks run at most once per line for the lifetime of this view model.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.db.IptvDatabase
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.LineStand
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.repository.WatchedRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val database = IptvDatabase.get(application)
    internal val repository = LineRepository(
        lineDao = database.lineDao(),
        categoryDao = database.categoryDao(),
        channelDao = database.channelDao(),
    )
    private val uiSettingsRepository = UiSettingsRepository(application)
    private val watchedRepository = WatchedRepository(
        watchedDao = database.watchedDao(),
        channelDao = database.channelDao(),
        vodDao = database.vodDao(),
    )

    private val settings = uiSettingsRepository.settings

    /**
     * The removal runs as a coroutine in viewModelScope, so the call returns at once and the work
     * is cancelled if the view model is cleared first.
     */
    fun unmarkWatched(key: String) {
        viewModelScope.launch { watchedRepository.unmark(key) }
    }

    /**
     * With Eagerly, collection starts when the view model is built, so the value is readable right
     * away: it is "" until the first settings emission replaces it.
     */
    val roomName = settings.map { it.raumName }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    fun setRoomName(value: String) { viewModelScope.launch { uiSettingsRepository.setRoomName(value) } }
    val roomCode = settings.map { it.raumCode }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    fun setRoomCode(value: String) { viewModelScope.launch { uiSettingsRepository.setRoomCode(value) } }

    val playerVolumePercent = settings.map { it.playerLautstaerke }.stateIn(viewModelScope, SharingStarted.Eagerly, 100)
    fun setPlayerVolumePercent(value: Int) {
        viewModelScope.launch { uiSettingsRepository.setPlayerVolumePercent(value) }
    }

    val vorspannErkennung = settings.map { it.vorspannErkennung }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    fun setVorspannErkennung(value: Boolean) {
        viewModelScope.launch { uiSettingsRepository.setVorspannErkennung(value) }
    }

    val tonVersatzMs = settings.map { it.tonVersatzMs }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    fun setTonVersatzMs(value: Int) {
        viewModelScope.launch { uiSettingsRepository.setTonVersatzMs(value) }
    }

    val fastZap = settings.map { it.blitzwechsel }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    fun setFastZap(value: Boolean) {
        viewModelScope.launch { uiSettingsRepository.setFastZap(value) }
    }

    val lastLineId = settings.map { it.zuletztGenutzteLeitung }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * flatMapLatest drops the previous line's flow when the id changes, so results from an old
     * line cannot overwrite the new one. combine emits only after both the channels and the
     * watched flow have produced a value, and onStart fills that gap with Loading.
     */
    val channelsState: StateFlow<ChannelsUiState> = selectedLineId
        .flatMapLatest { id ->
            if (id == null) {
                flowOf(ChannelsUiState.NoLineSelected)
            } else {
                repository.observeChannels(id).combine(watchedRepository.vorgemerkt) { channels, watched ->
                    ChannelsUiState.Ready(channels, watched)
                }.onStart { emit(ChannelsUiState.Loading) }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ChannelsUiState.Loading)

    // Der Beschreibungs-Store bleibt offen, bis ein Folge-Zustand ihn nicht mehr hält
    // oder das ViewModel weggeräumt wird.
    private val _epgState = MutableStateFlow<EpgUiState>(EpgUiState.Idle)
    val epgState: StateFlow<EpgUiState> = _epgState

    /** Der Store geht zu, sobald kein Folge-Zustand ihn mehr besitzt. */
    private fun setzeEpg(neu: EpgUiState) {
        // The new state is published before the old store is closed, so the flow never exposes a
        // store that is already shut.
        val alt = _epgState.value
        _epgState.value = neu
        // The store is closed only when the new state does not hold the same one. Loaded(A) to
        // Loaded(A) keeps A open, while Loaded(A) to Idle or Loaded(B) closes A.
        if (alt is EpgUiState.Loaded && alt.beschreibungen != (neu as? EpgUiState.Loaded)?.beschreibungen) {
            alt.beschreibungen.schliessen()
        }
    }

    /**
     * Closes the store still held by the last state, because no later setzeEpg call will release
     * it.
     */
    override fun onCleared() {
        super.onCleared()
        (_epgState.value as? EpgUiState.Loaded)?.beschreibungen?.schliessen()
    }

    /**
     * These are read-only views, so the UI can observe the state but cannot change it.
     */
    val loginTestState: StateFlow<LoginTestUiState> = _loginTestState

    val lineSyncState: StateFlow<LineSyncUiState> = _lineSyncState

    val vodState: StateFlow<VodUiState> = _vodState

    val seriesState: StateFlow<SeriesUiState> = _seriesState

    val seriesDetailState: StateFlow<SeriesDetailUiState> = _seriesDetailState

    val updateState: StateFlow<UpdateUiState> = _updateStatus

    val lineConnectState: StateFlow<LineConnectUiState> = _lineConnectState

    /**
     * onConnected runs right after loadChannels returns, in the same call.
     */
    fun connectToLine(line: Line, onConnected: () -> Unit) {
        loadChannels(line)
        onConnected()
    }

    // Online-Stand je Leitung.
    internal val _lineStand = MutableStateFlow<Map<String, LineStand>>(emptyMap())
    /**
     * The map is keyed by line id, and a line appears in it only once its check has produced a
     * stand.
     */
    val lineStand: StateFlow<Map<String, LineStand>> = _lineStand
    /** Leitungen, deren Prüfung bereits angestoßen ist — jede nur einmal je Sitzung. */
    internal val lineStandLaeuft = mutableSetOf<String>()

    fun pruefeLineStand(line: Line) {
        // Returns early if a stand is already known. add returns false for an id already in the
        // set, so a second call for a running check does nothing, and the first call records the
        // id in the same step.
        if (line.id in _lineStand.value || !lineStandLaeuft.add(line.id)) return
        viewModelScope.launch {
            checkLineStand(line, repository)
        }
    }

}
