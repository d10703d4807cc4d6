/*
 * Holds the app's screen state: it builds one instance of each settings, cache and history
 * repository from the Application and exposes their stored values as StateFlows that always have a
 * starting value. All flows except the reminder-key set use stateIn with WhileSubscribed(5000), so
 * reading upstream stops five seconds after the last collector leaves and resumes on the next one.
 * The reminder-key set uses Eagerly, so it stays live for as long as viewModelScope does. Loading
 * and test results for the catalog, EPG, VOD, series, updates and connections sit in private
 * MutableStateFlow fields, each with a read-only asStateFlow view. Nullable Job fields keep track
 * of coroutines that have been started.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.FavoriteLists
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.LineStand
import de.mireria.iptvplayer.data.repository.CatalogCacheRepository
import de.mireria.iptvplayer.data.repository.CategoryFilterRepository
import de.mireria.iptvplayer.data.repository.ChannelCacheRepository
import de.mireria.iptvplayer.data.repository.ChannelOrderRepository
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.data.repository.IntroSkipRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.PinnedChannelsRepository
import de.mireria.iptvplayer.data.repository.ResumeRepository
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.repository.WatchHistoryEntry
import de.mireria.iptvplayer.data.repository.WatchHistoryRepository
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.erinnerung.Erinnerung
import de.mireria.iptvplayer.erinnerung.Erinnerungen
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The ViewModel takes the Application rather than an Activity, so the Context handed to every
 * repository does not hold on to a screen that has been destroyed.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each repository is created once per ViewModel instance. The internal ones can also be
     * reached from elsewhere in the module.
     */
    internal val repository = LineRepository(application)
    private val favoritesRepository = FavoritesRepository(application)
    internal val categoryFilterRepository = CategoryFilterRepository(application)
    private val catalogCacheRepository = CatalogCacheRepository(application)
    private val channelCacheRepository = ChannelCacheRepository(application)
    private val pinnedChannelsRepository = PinnedChannelsRepository(application)
    private val channelOrderRepository = ChannelOrderRepository(application)
    private val uiSettingsRepository = UiSettingsRepository(application)
    private val resumeRepository = ResumeRepository(application)
    private val introSkipRepository = IntroSkipRepository(application)
    private val introFingerprintStore = IntroFingerprintStore(application)
    private val watchedRepository = WatchedRepository(application)
    private val watchHistoryRepository = WatchHistoryRepository(application)

    // ── Einstellungen & Profile ──────────────────────────────────────────

    val lines: StateFlow<List<Line>> = repository.lines.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    /**
     * The 3 is shown only until the stored value arrives.
     */
    val rowFocusScalePercent: StateFlow<Int> = uiSettingsRepository.rowFocusScalePercent.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        3,
    )

    /**
     * combine emits only after every per-index flow has emitted at least once. Until then, the
     * starting value holds the default name for each EXTRA_KEYS index. names arrives as an array
     * in index order, and toList turns it into a list.
     */
    private val extraFavoritesListNames: StateFlow<List<String>> = combine(
        FavoriteLists.EXTRA_KEYS.indices.map(uiSettingsRepository::extraFavoritesListName),
    ) { names -> names.toList() }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        FavoriteLists.EXTRA_KEYS.indices.map { index -> UiSettingsRepository.defaultExtraListName(index) },
    )

    /**
     * By default only the first extra list is enabled. With three keys, the starting value is
     * [true, false, false].
     */
    private val extraFavoritesListEnabled: StateFlow<List<Boolean>> = combine(
        FavoriteLists.EXTRA_KEYS.indices.map { index ->
            uiSettingsRepository.extraFavoritesListEnabled(index)
        },
    ) { enabled -> enabled.toList() }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        FavoriteLists.EXTRA_KEYS.indices.map { index -> index == 0 },
    )

    /**
     * The "vod" and "series" keys read separate stored sort modes. null means no value has been
     * read yet.
     */
    private val vodSortMode = uiSettingsRepository.sortMode("vod").stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )

    private val seriesSortMode = uiSettingsRepository.sortMode("series").stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )

    /**
     * Only the key of each history entry is kept, in the order the repository supplies them.
     */
    private val vodHistory: StateFlow<List<String>> = watchHistoryRepository.history("vod").map { entries: List<WatchHistoryEntry> ->
        entries.map { it.key }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    /**
     * Works like the VOD history but reads the "series" key, so the two histories never mix.
     */
    private val seriesHistory: StateFlow<List<String>> = watchHistoryRepository.history("series").map { entries: List<WatchHistoryEntry> ->
        entries.map { it.key }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    /**
     * Any stored PIN hash counts as an active lock. Only this Boolean leaves the flow, never the
     * hash itself.
     */
    private val parentalLockActive: StateFlow<Boolean> = uiSettingsRepository.parentalPinHash.map { pin ->
        pin != null
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        false,
    )

    /**
     * The code is kept only in memory, so it starts as null each time the ViewModel is created.
     */
    private val _lastRecoveryCode = MutableStateFlow<String?>(null)
    private val lastRecoveryCode: StateFlow<String?> = _lastRecoveryCode.asStateFlow()

    /**
     * The starting value is an empty set, so nothing shows as watched until the repository emits.
     */
    private val watchedKeys = watchedRepository.watched
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    /**
     * Name and code both start as empty strings until the stored values are read.
     */
    val roomName: StateFlow<String> = uiSettingsRepository.roomName
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val roomCode: StateFlow<String> = uiSettingsRepository.roomCode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * The defaults are full volume (100) and no audio offset (0 ms) until the stored settings
     * arrive.
     */
    val playerVolumePercent: StateFlow<Int> = uiSettingsRepository.playerVolumePercent
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 100)
    val vorspannErkennung: StateFlow<Boolean> = uiSettingsRepository.vorspannErkennung
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val tonVersatzMs: StateFlow<Int> = uiSettingsRepository.tonVersatzMs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val fastZap: StateFlow<Boolean> = uiSettingsRepository.fastZap
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * null covers both "not read yet" and "nothing stored", so a collector cannot tell the two
     * apart.
     */
    val lastLineId: StateFlow<String?> = repository.lastLineId
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // ── Kanal-/Film-/Serienkatalog ──────────────────────────────────────

    private val _channelsState = MutableStateFlow<ChannelsUiState>(ChannelsUiState.Idle)
    /**
     * The read-only view prevents collectors from changing the catalog state.
     */
    private val channelsState: StateFlow<ChannelsUiState> = _channelsState.asStateFlow()

    // ── EPG ──────────────────────────────────────────────────────────────

    private var epgAbrufVersuchAm = 0L
    /**
     * A value of 0L on these timestamps marks "no attempt" and "nothing loaded" respectively.
     */
    private var epgGeladenAm = 0L
    /**
     * Keeping each Job makes a running load, watcher or single fetch reachable for cancelling or
     * checking. null means none has been started.
     */
    private var epgLadeJob: Job? = null
    private var epgWachJob: Job? = null
    private var epgEinzelnJob: Job? = null

    @Volatile
    private var epgEinzeln: EpgEinzeln? = null

    /**
     * Starts at Idle, before any EPG load.
     */
    private val _epgState = MutableStateFlow<EpgUiState>(EpgUiState.Idle)
    private val epgState: StateFlow<EpgUiState> = _epgState.asStateFlow()

    // ── Verbindungstest ──────────────────────────────────────────────────

    private val _loginTestState = MutableStateFlow<LoginTestUiState>(LoginTestUiState.Idle)
    /**
     * Connection-test results stay private behind the read-only view.
     */
    private val loginTestState: StateFlow<LoginTestUiState> = _loginTestState.asStateFlow()

    /**
     * Because the mutable flow is internal, code elsewhere in the module can set the sync state
     * directly.
     */
    internal val _lineSyncState = MutableStateFlow<LineSyncUiState>(LineSyncUiState.Idle)
    private val lineSyncState: StateFlow<LineSyncUiState> = _lineSyncState.asStateFlow()

    // ── VOD (Filme) ──────────────────────────────────────────────────────

    private var vodLoadJob: Job? = null
    /**
     * Holds the filter set the last VOD load used. null means no load has been recorded.
     */
    private var vodLoadedFilter: Set<String>? = null

    private val _vodState = MutableStateFlow<VodUiState>(VodUiState.Idle)
    private val vodState: StateFlow<VodUiState> = _vodState.asStateFlow()

    // ── Serien ───────────────────────────────────────────────────────────

    private var seriesLoadJob: Job? = null
    /**
     * Does the same for series, kept apart so the two catalogs track their filters independently.
     */
    private var seriesLoadedFilter: Set<String>? = null

    private val _seriesState = MutableStateFlow<SeriesUiState>(SeriesUiState.Idle)
    private val seriesState: StateFlow<SeriesUiState> = _seriesState.asStateFlow()

    private val _seriesDetailState = MutableStateFlow<SeriesDetailUiState>(SeriesDetailUiState.Idle)
    /**
     * Series details have their own state, so opening one series does not reset the series list.
     */
    private val seriesDetailState: StateFlow<SeriesDetailUiState> = _seriesDetailState.asStateFlow()

    // ── Updates ──────────────────────────────────────────────────────────

    private val _updateState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    private val updateState: StateFlow<UpdateUiState> = _updateState.asStateFlow()

    private val _lineConnectState = MutableStateFlow<LineConnectUiState>(LineConnectUiState.Idle)
    /**
     * Update checks and line connection attempts each report through their own state.
     */
    private val lineConnectState: StateFlow<LineConnectUiState> = _lineConnectState.asStateFlow()

    // ── Presence (Verbindungs-Sperre & Line-Stand) ──────────────────────

    private var lockHeartbeatJob: Job? = null
    /**
     * The heartbeat Job and the locked line id go together: the id names the line whose lock the
     * job keeps alive.
     */
    private var lockedLineId: String? = null

    /** Zuletzt abgerufener Line-Stand je Quelle. */
    internal val _lineStand = MutableStateFlow<Map<String, LineStand>>(emptyMap())
    /**
     * The map is keyed by source. Each source keeps only the last LineStand fetched for it.
     */
    private val lineStand: StateFlow<Map<String, LineStand>> = _lineStand.asStateFlow()

    /** Line-Stand-Abrufe, die gerade laufen — pro Quelle nur einer gleichzeitig. */
    internal val lineStandLaeuft = mutableSetOf<String>()

    /** Android-ID dieses Geräts, ersatzweise „unknown-device“. */
    internal val deviceId: String = Settings.Secure.getString(
        application.contentResolver,
        Settings.Secure.ANDROID_ID,
    ) ?: "unknown-device"
    /**
     * Built from manufacturer and model joined by a space. Manufacturer M and model N give "M N".
     */
    private val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** Einzel-Abruf des EPG aktiv. */
    private val _epgEinzelnAktiv = MutableStateFlow(false)
    /**
     * Starts as false, since no single EPG fetch is running at creation.
     */
    private val epgEinzelnAktiv: StateFlow<Boolean> = _epgEinzelnAktiv.asStateFlow()

    /** Schlüssel aller gespeicherten Erinnerungen. */
    private val erinnerungen: StateFlow<Set<String>> = Erinnerungen.alle(application)
        .map { liste: List<Erinnerung> -> liste.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Holds at most one push Job per key. Storing a new Job under an existing key replaces the map
     * entry.
     */
    private val channelOrderPush = mutableMapOf<String, Job>()

}
