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
import de.mireria.iptvplayer.BuildConfig
import de.mireria.iptvplayer.DeviceCinema
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.FavoriteLists
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.LineStand
import de.mireria.iptvplayer.data.model.SeriesEpisode
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.net.ApkDownloader
import de.mireria.iptvplayer.data.net.ChannelOrderApi
import de.mireria.iptvplayer.data.net.EpgFetcher
import de.mireria.iptvplayer.data.net.FavoritesApi
import de.mireria.iptvplayer.data.net.IncomingLine
import de.mireria.iptvplayer.data.net.LineLockApi
import de.mireria.iptvplayer.data.net.LineLockedException
import de.mireria.iptvplayer.data.net.LineServerFetcher
import de.mireria.iptvplayer.data.net.UpdateChecker
import de.mireria.iptvplayer.data.net.XtreamEpgEinzeln
import de.mireria.iptvplayer.data.net.XtreamLiveFetcher
import de.mireria.iptvplayer.data.net.XtreamLoginChecker
import de.mireria.iptvplayer.data.net.XtreamLoginResult
import de.mireria.iptvplayer.data.net.XtreamSeriesFetcher
import de.mireria.iptvplayer.data.net.XtreamUrls
import de.mireria.iptvplayer.data.net.XtreamVodFetcher
import de.mireria.iptvplayer.data.parser.EpgCache
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.data.repository.CatalogCacheRepository
import de.mireria.iptvplayer.data.repository.CategoryFilterRepository
import de.mireria.iptvplayer.data.repository.ChannelCacheRepository
import de.mireria.iptvplayer.data.repository.ChannelOrderRepository
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.data.repository.IntroSkipRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.PinnedChannelsRepository
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.repository.ResumeRepository
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.repository.WatchHistoryEntry
import de.mireria.iptvplayer.data.repository.WatchHistoryRepository
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.data.util.isGermanCategoryName
import de.mireria.iptvplayer.erinnerung.Erinnerung
import de.mireria.iptvplayer.erinnerung.Erinnerungen
import de.mireria.iptvplayer.ui.util.formatEpgTime
import de.mireria.iptvplayer.util.MemoryBudget
import de.mireria.iptvplayer.util.istNeuereVersion
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

// Höchstalter des Katalogs: 7 Tage.
private const val CATALOG_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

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
     * The default of 3 is shown only until the stored value arrives.
     */
    val rowFocusScalePercent: StateFlow<Int> = uiSettingsRepository.rowFocusScalePercent.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        UiSettingsRepository.DEFAULT_ROW_FOCUS_SCALE_PERCENT,
    )

    /**
     * combine emits only after every per-index flow has emitted at least once. Until then, the
     * starting value holds the default name for each EXTRA_KEYS index. names arrives as an array
     * in index order, and toList turns it into a list.
     */
    val extraFavoritesListNames: StateFlow<List<String>> = combine(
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
    val extraFavoritesListEnabled: StateFlow<List<Boolean>> = combine(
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
    val vodSortMode = uiSettingsRepository.sortMode("vod").stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )

    val seriesSortMode = uiSettingsRepository.sortMode("series").stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )

    /**
     * Only the key of each history entry is kept, in the order the repository supplies them.
     */
    val vodHistory: StateFlow<List<String>> = watchHistoryRepository.history("vod").map { entries: List<WatchHistoryEntry> ->
        entries.map { it.id }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    /**
     * Works like the VOD history but reads the "series" key, so the two histories never mix.
     */
    val seriesHistory: StateFlow<List<String>> = watchHistoryRepository.history("series").map { entries: List<WatchHistoryEntry> ->
        entries.map { it.id }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    /**
     * Any stored PIN hash counts as an active lock. Only this Boolean leaves the flow, never the
     * hash itself.
     */
    val parentalLockActive: StateFlow<Boolean> = uiSettingsRepository.parentalPinHash.map { pin ->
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
    val lastRecoveryCode: StateFlow<String?> = _lastRecoveryCode.asStateFlow()

    /**
     * The starting value is an empty set, so nothing shows as watched until the repository emits.
     */
    val watchedKeys = watchedRepository.watched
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
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiSettingsRepository.DEFAULT_PLAYER_VOLUME_PERCENT)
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
    val channelsState: StateFlow<ChannelsUiState> = _channelsState.asStateFlow()

    // ── EPG ──────────────────────────────────────────────────────────────

    /** Letzter EPG-Abrufversuch, um die Nachprüfung im Hintergrund zu drosseln. */
    private var epgAbrufVersuchAm = 0L
    /**
     * A value of 0L on these timestamps marks "no attempt" and "nothing loaded" respectively.
     *
     * The watcher passes this value to EpgCache.brauchtNeu together with the loaded data.
     */
    private var epgGeladenAm = 0L
    /**
     * The watcher checks this job so that a refresh never starts while a guide load is still
     * active.
     *
     * Keeping each Job makes a running load, watcher or single fetch reachable for cancelling or
     * checking. null means none has been started.
     */
    private var epgLadeJob: Job? = null
    private var epgWachJob: Job? = null
    private var epgEinzelnJob: Job? = null

    /**
     * Volatile so that reads in epgFuerSender and epgEinzelnZeigen see the latest assignment.
     * epgEinzelnZeigen compares the identity of this object to discard results from a replaced or
     * ended run.
     */
    @Volatile
    private var epgEinzeln: EpgEinzeln? = null

    /**
     * Starts at Idle, before any EPG load.
     */
    private val _epgState = MutableStateFlow<EpgUiState>(EpgUiState.Idle)
    val epgState: StateFlow<EpgUiState> = _epgState.asStateFlow()

    // ── Verbindungstest ──────────────────────────────────────────────────

    private val _loginTestState = MutableStateFlow<LoginTestUiState>(LoginTestUiState.Idle)
    /**
     * Connection-test results stay private behind the read-only view.
     */
    val loginTestState: StateFlow<LoginTestUiState> = _loginTestState.asStateFlow()

    /**
     * Because the mutable flow is internal, code elsewhere in the module can set the sync state
     * directly.
     */
    internal val _lineSyncState = MutableStateFlow<LineSyncUiState>(LineSyncUiState.Idle)
    val lineSyncState: StateFlow<LineSyncUiState> = _lineSyncState.asStateFlow()

    // ── VOD (Filme) ──────────────────────────────────────────────────────

    private var vodLoadJob: Job? = null
    /**
     * The category filter behind the catalog that is shown now; null until the first catalog is
     * loaded.
     *
     * Holds the filter set the last VOD load used. null means no load has been recorded.
     */
    private var vodLoadedFilter: Set<String>? = null

    private val _vodState = MutableStateFlow<VodUiState>(VodUiState.Idle)
    val vodState: StateFlow<VodUiState> = _vodState.asStateFlow()

    // ── Serien ───────────────────────────────────────────────────────────

    /**
     * Only one series list load runs at a time, so a call made while this job is active returns at
     * once, even when force is set.
     */
    private var seriesLoadJob: Job? = null
    /**
     * Does the same for series, kept apart so the two catalogs track their filters independently.
     *
     * Both filters are reset to null on every loadChannels call, so nothing loaded for the
     * previous line carries over.
     */
    private var seriesLoadedFilter: Set<String>? = null

    private val _seriesState = MutableStateFlow<SeriesUiState>(SeriesUiState.Idle)
    val seriesState: StateFlow<SeriesUiState> = _seriesState.asStateFlow()

    private val _seriesDetailState = MutableStateFlow<SeriesDetailUiState>(SeriesDetailUiState.Idle)
    /**
     * Series details have their own state, so opening one series does not reset the series list.
     */
    val seriesDetailState: StateFlow<SeriesDetailUiState> = _seriesDetailState.asStateFlow()

    // ── Updates ──────────────────────────────────────────────────────────

    private val _updateState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val updateState: StateFlow<UpdateUiState> = _updateState.asStateFlow()

    private val _lineConnectState = MutableStateFlow<LineConnectUiState>(LineConnectUiState.Idle)
    /**
     * Update checks and line connection attempts each report through their own state.
     */
    val lineConnectState: StateFlow<LineConnectUiState> = _lineConnectState.asStateFlow()

    // ── Presence (Verbindungs-Sperre & Line-Stand) ──────────────────────

    private var lockHeartbeatJob: Job? = null
    /**
     * The line this device holds or means to hold; a heartbeat stops once this no longer matches
     * its own line.
     *
     * The heartbeat Job and the locked line id go together: the id names the line whose lock the
     * job keeps alive.
     */
    private var lockedLineId: String? = null

    // Online-Stand je Leitung.
    /** Zuletzt abgerufener Line-Stand je Quelle. */
    internal val _lineStand = MutableStateFlow<Map<String, LineStand>>(emptyMap())
    /**
     * The map is keyed by line id, and a line appears in it only once its check has produced a
     * stand.
     *
     * The map is keyed by source. Each source keeps only the last LineStand fetched for it.
     */
    val lineStand: StateFlow<Map<String, LineStand>> = _lineStand.asStateFlow()

    /** Line-Stand-Abrufe, die gerade laufen — pro Quelle nur einer gleichzeitig. */
    internal val lineStandLaeuft = mutableSetOf<String>()

    /** Android-ID dieses Geräts, ersatzweise „unknown-device“. */
    internal val deviceId: String = Settings.Secure.getString(
        application.contentResolver,
        Settings.Secure.ANDROID_ID,
    ) ?: "unknown-device"
    /**
     * Built from manufacturer and model joined by a space. Manufacturer M and model N give "M N".
     * Trimmed so an empty manufacturer or model leaves no stray leading or trailing space.
     */
    private val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** Einzel-Abruf des EPG aktiv. */
    private val _epgEinzelnAktiv = MutableStateFlow(false)
    /**
     * Starts as false, since no single EPG fetch is running at creation.
     */
    val epgEinzelnAktiv: StateFlow<Boolean> = _epgEinzelnAktiv.asStateFlow()

    /** Schlüssel aller gespeicherten Erinnerungen. */
    val erinnerungen: StateFlow<Set<String>> = Erinnerungen.alle(application)
        .map { liste: List<Erinnerung> -> liste.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Holds the latest push job per line and group; entries are replaced but never removed, and
     * cancelling a job that has already finished has no effect.
     *
     * Holds at most one push Job per key. Storing a new Job under an existing key replaces the map
     * entry.
     */
    private val channelOrderPush = mutableMapOf<String, Job>()

    /*
     * Exposes UI settings held by UiSettingsRepository as read-only StateFlows and passes each change
     * request on to the matching repository. Every setter launches a coroutine in viewModelScope and
     * returns at once. The write therefore finishes later, and it is cancelled if the view model is
     * cleared first. Episode favorites take a two-step path: the local repository toggles the key and
     * returns the new list, and that list is then sent to FavoritesApi.
     */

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

    /*
     * Holds app-wide state for an Android app by wrapping repositories built from the Application.
     * Write operations launch in viewModelScope and return at once, so callers never learn when they
     * finish. Load and check operations are suspend functions that the caller must run inside a
     * coroutine. Setting a parental PIN produces a recovery code, which is held in a state flow until
     * it is dismissed.
     */

    /** Set a new parental PIN. Generates, persists, and exposes a recovery code. */
    fun setParentalPin(pin: String) {
        viewModelScope.launch {
            // The pool has 32 symbols and 8 are drawn, giving 32^8 = 2^40 possible codes.
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // 32 unambiguous chars, no 0/O/1/I
            // SecureRandom is adapted to a Kotlin Random so that chars.random draws each symbol
            // from a cryptographic source.
            val random = SecureRandom().asKotlinRandom()
            val code = (1..8).map { chars.random(random) }.joinToString("")
            uiSettingsRepository.setParentalPin(pin, code)
            // The code is published only after setParentalPin has returned, so the code shown to
            // the user is one that has already been stored.
            _lastRecoveryCode.value = code
        }
    }
    fun dismissRecoveryCode() { _lastRecoveryCode.value = null }
    suspend fun checkParentalPin(input: String) = uiSettingsRepository.matchesParentalPin(input)
    /** Accepts either the PIN or the recovery code to remove the parental lock. */
    suspend fun removeParentalLock(pinOrRecovery: String): Boolean {
        // The || short-circuits, so the recovery code is compared only when the input does not
        // match the PIN.
        val valid = uiSettingsRepository.matchesParentalPin(pinOrRecovery) ||
            uiSettingsRepository.matchesRecoveryCode(pinOrRecovery)
        // On a failed match the lock is left in place and false is returned.
        if (valid) uiSettingsRepository.clearParentalPin()
        return valid
    }

    /** Saved resume position for a stream. */
    suspend fun loadResume(streamUrl: String): ResumePoint? = resumeRepository.load(streamUrl)
    fun saveResume(streamUrl: String, positionMs: Long, durationMs: Long) {
        // This is fire-and-forget: a loadResume issued right afterwards may run before the save
        // completes.
        viewModelScope.launch { resumeRepository.save(streamUrl, positionMs, durationMs) }
    }

    /** Detected intro end position for a series. */
    suspend fun loadIntroSkip(seriesId: String): Long? = introSkipRepository.load(seriesId)
    fun saveIntroSkip(seriesId: String, endMs: Long) {
        viewModelScope.launch { introSkipRepository.save(seriesId, endMs) }
    }
    fun clearIntroSkip(seriesId: String) {
        viewModelScope.launch { introSkipRepository.clear(seriesId) }
    }
    /** Die Folgen der geladenen Serie, in der Reihenfolge der Player-Warteschlange. */
    fun seriesLiveEpisodes(seriesId: String): List<SeriesEpisode> =
        (seriesDetailState.value as? SeriesDetailUiState.Loaded)?.episodes.orEmpty()
    /** Den Vorspann zweier Folgen vergleichen und überspringen geht erst ab zwei Folgen. */
    fun seriesIntroSkipEnabled(seriesId: String): Boolean = seriesLiveEpisodes(seriesId).size > 1
    suspend fun loadIntroFingerprint(seriesId: String) = introFingerprintStore.load(seriesId)
    fun saveIntroFingerprint(seriesId: String, episodeKey: String, data: ByteArray) {
        viewModelScope.launch { introFingerprintStore.save(seriesId, episodeKey, data) }
    }

    /** Marks an item as watched. */
    fun markWatched(key: String) {
        // Any change then reaches watchedKeys through the repository flow.
        viewModelScope.launch { watchedRepository.mark(key) }
    }

    /*
     * Exposes app state to the UI. Each setting flow above has a matching setter here that writes
     * back in a coroutine on viewModelScope. The EPG description store is closed whenever a new
     * state stops holding it. Online checks run at most once per line until one has succeeded.
     */

    /**
     * The removal runs as a coroutine in viewModelScope, so the call returns at once and the work
     * is cancelled if the view model is cleared first.
     */
    fun unmarkWatched(key: String) {
        viewModelScope.launch { watchedRepository.unmark(key) }
    }

    fun setRoomName(value: String) { viewModelScope.launch { uiSettingsRepository.setRoomName(value) } }

    fun setRoomCode(value: String) { viewModelScope.launch { uiSettingsRepository.setRoomCode(value) } }

    /** Tritt dem gemeinsamen Kino-Raum [code] bei; in dieser Fassung ist [DeviceCinema] aus. */
    fun joinRoom(code: String) = DeviceCinema.joinRoom(getApplication(), roomName.value, code)

    fun setPlayerVolumePercent(value: Int) {
        viewModelScope.launch { uiSettingsRepository.setPlayerVolumePercent(value) }
    }

    fun setVorspannErkennung(value: Boolean) {
        viewModelScope.launch { uiSettingsRepository.setVorspannErkennung(value) }
    }

    fun setTonVersatzMs(value: Int) {
        viewModelScope.launch { uiSettingsRepository.setTonVersatzMs(value) }
    }

    fun setFastZap(value: Boolean) {
        viewModelScope.launch { uiSettingsRepository.setFastZap(value) }
    }

    // Der Beschreibungs-Store bleibt offen, bis ein Folge-Zustand ihn nicht mehr hält
    // oder das ViewModel weggeräumt wird.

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
     * onConnected runs right after loadChannels returns, in the same call.
     */
    fun connectToLine(line: Line, onConnected: () -> Unit) {
        loadChannels(line)
        onConnected()
    }

    /**
     * Liest Status und Ablaufdatum der Line über den Xtream-Login und legt das
     * Ergebnis in [_lineStand] ab. Die Line wird danach aus [lineStandLaeuft]
     * entfernt. Ein Fehlschlag lässt die Anzeige unangetastet.
     */
    fun pruefeLineStand(line: Line) {
        // Returns early if a stand is already known. add returns false for an id already in the
        // set, so a second call for a running check does nothing, and the first call records the
        // id in the same step.
        if (line.id in _lineStand.value || !lineStandLaeuft.add(line.id)) return
        viewModelScope.launch {
            // Success keeps the expiry time. Rejected keeps only the status. Error yields null.
            val stand = when (val ergebnis = XtreamLoginChecker.checkLogin(line)) {
                is XtreamLoginResult.Success -> LineStand(ergebnis.status, ergebnis.expiresAtEpochSeconds)
                is XtreamLoginResult.Rejected -> LineStand(ergebnis.status, null)
                is XtreamLoginResult.Error -> null
            }
            // The id is removed for every outcome, including Error, so a later check can start again.
            lineStandLaeuft.remove(line.id)
            // On failure the previous entry stays. On success a new map replaces the value, so observers
            // see the change, and any old entry for this id is overwritten.
            if (stand != null) _lineStand.value = _lineStand.value + (line.id to stand)
        }
    }

    /** Prüft den Stand aller gespeicherten Lines. */
    fun loadLineStaende() { viewModelScope.launch { repository.lines.first().forEach { pruefeLineStand(it) } } }

    /** Verbindet mit der Line wie [connectToLine], ohne Rückmeldung. */
    fun connect(line: Line) = connectToLine(line) {}

    /*
     * Tracks the line list, login tests and an exclusive per-device line lock for the UI. Line edits
     * go through the repository, whose flow is exposed as lines. Lock calls go through LineLockApi
     * with this device's ID and model. enterBrowsing takes a lock and starts a heartbeat.
     * releaseCurrentLock, releaseLockForBackground and resumeLockIfNeeded share lockedLineId and
     * lockHeartbeatJob to stop or restore that lock.
     */

    fun enterBrowsing(line: Line, onEntered: () -> Unit) {
        viewModelScope.launch {
            _lineConnectState.value = LineConnectUiState.Connecting
            try {
                LineLockApi.acquire(line.id, deviceId, deviceModel)
            } catch (e: LineLockedException) {
                _lineConnectState.value = LineConnectUiState.Denied(
                    e.message ?: "Line wird bereits verwendet"
                )
                return@launch
            } catch (e: Exception) {
                // Andere Fehler – weiter ohne Lock
            }
            // The old lock is released only after the new line was accepted, and only if it
            // differs, so re-entering the same line keeps its lock.
            val previous = lockedLineId
            if (previous != null && previous != line.id) {
                releaseLock(previous)
            }
            lockedLineId = line.id
            // Started even when acquire failed with a non-lock error, so each beat retries.
            startLockHeartbeat(line.id)
            _lineConnectState.value = LineConnectUiState.Idle
            onEntered()
        }
    }

    fun resetLineConnectState() {
        _lineConnectState.value = LineConnectUiState.Idle
    }

    fun releaseCurrentLock() {
        val id = lockedLineId ?: return
        lockedLineId = null
        lockHeartbeatJob?.cancel()
        lockHeartbeatJob = null
        releaseLock(id)
    }

    /**
     * Unlike releaseCurrentLock, lockedLineId is kept so resumeLockIfNeeded can re-acquire the
     * same line later.
     */
    fun releaseLockForBackground() {
        val id = lockedLineId ?: return
        lockHeartbeatJob?.cancel()
        lockHeartbeatJob = null
        releaseLock(id)
    }

    fun resumeLockIfNeeded() {
        val id = lockedLineId ?: return
        // A running heartbeat means the lock was never released, so there is nothing to resume.
        if (lockHeartbeatJob != null) return
        viewModelScope.launch {
            // Any failure, including a refusal, is ignored and the heartbeat still starts.
            runCatching { LineLockApi.acquire(id, deviceId, deviceModel) }
            startLockHeartbeat(id)
        }
    }

    /** Bildschirm aus bzw. App im Hintergrund: Lock wie [releaseLockForBackground] freigeben. */
    fun onScreenOff() = releaseLockForBackground()

    /** Bildschirm wieder an: Lock wie [resumeLockIfNeeded] erneuern. */
    fun onScreenOn() = resumeLockIfNeeded()

    /**
     * Gibt den Lock dieser Line für dieses Gerät frei.
     */
    private fun releaseLock(lineId: String) {
        viewModelScope.launch {
            // Errors are swallowed, and callers never wait for the release to finish.
            runCatching { LineLockApi.release(lineId, deviceId) }
        }
    }

    private fun startLockHeartbeat(lineId: String) {
        lockHeartbeatJob?.cancel()
        lockHeartbeatJob = viewModelScope.launch {
            // Renews every 45 seconds, first at 45 s and then at 90 s. The loop ends when
            // lockedLineId changes or the job is cancelled during delay.
            while (true) {
                delay(45_000)
                if (lockedLineId != lineId) break
                runCatching { LineLockApi.acquire(lineId, deviceId, deviceModel) }
            }
        }
    }

    fun addLine(name: String, host: String, username: String, password: String) {
        viewModelScope.launch {
            repository.addLine(name, host, username, password)
        }
    }

    /** Trägt die übernommenen Zugänge nacheinander ein. */
    fun addLines(lines: List<IncomingLine>) {
        viewModelScope.launch {
            // Each line is awaited before the next is added, keeping list order.
            for (l in lines) repository.addLine(l.name, l.host, l.username, l.password)
        }
    }

    fun removeLine(id: String) {
        viewModelScope.launch {
            repository.removeLine(id)
        }
    }

    fun syncLinesFromServer() {
        viewModelScope.launch {
            // Syncing is set before the fetch so the UI shows progress even if the fetch fails at once.
            _lineSyncState.value = LineSyncUiState.Syncing
            try {
                val serverLines = LineServerFetcher.fetchLines()
                repository.syncFromServer(serverLines)
                _lineSyncState.value = LineSyncUiState.Success
            } catch (e: Exception) {
                // Any Exception, including a failure inside syncFromServer after a successful fetch, ends
                // in Error; a null message falls back to the fixed text.
                _lineSyncState.value = LineSyncUiState.Error(e.message ?: "Update-Server nicht erreichbar")
            }
        }
    }

    fun testLogin(host: String, username: String, password: String) {
        // Built only to carry host and credentials to the checker and never saved to the
        // repository.
        val tempLine = Line("", "", host, username, password)
        viewModelScope.launch {
            _loginTestState.value = LoginTestUiState.Testing
            _loginTestState.value = LoginTestUiState.Result(
                XtreamLoginChecker.checkLogin(tempLine)
            )
        }
    }

    /*
     * Holds the UI state for one selected line as state flows and fills it from a local channel cache,
     * the server and a programme guide. loadChannels is the entry point: it resets every dependent
     * state, shows cached channels, refreshes them from the server, starts the guide load and starts a
     * repeating watcher that refreshes the guide at most once an hour. A separate per-channel guide
     * mode is started by epgEinzelnStarten and ended by epgEinzelnBeenden. While that mode is active,
     * epgFuerSender fetches short guides for the given channels and epgEinzelnZeigen publishes merged
     * snapshots. All guide updates go through setzeEpg.
     */

    fun resetLoginTest() {
        _loginTestState.value = LoginTestUiState.Idle
    }

    fun loadChannels(line: Line) {
        // Saving the last line id runs in its own coroutine, so it does not delay the resets
        // below.
        viewModelScope.launch { repository.setLastLineId(line.id) }
        setzeEpg(EpgUiState.Idle)
        _vodState.value = VodUiState.Idle
        _seriesState.value = SeriesUiState.Idle
        _seriesDetailState.value = SeriesDetailUiState.Idle
        vodLoadedFilter = null
        seriesLoadedFilter = null

        viewModelScope.launch {
            // Gecachte Kanalliste zuerst anzeigen (falls vorhanden) ...
            val cached = channelCacheRepository.channelsFor(line.id).first()
            _channelsState.value = if (cached != null)
                ChannelsUiState.Loaded(cached)
            else
                ChannelsUiState.Loading
            // ... und danach vom Server aktualisieren.
            try {
                val channels = XtreamLiveFetcher.fetchLiveChannels(line)
                _channelsState.value = ChannelsUiState.Loaded(channels)
                channelCacheRepository.save(line.id, channels)
            } catch (e: Exception) {
                // Nur als Fehler zeigen, wenn gar nichts im Cache war.
                if (cached == null) {
                    _channelsState.value = ChannelsUiState.Error(
                        e.message ?: "Unbekannter Fehler beim Laden der Kanäle"
                    )
                }
            } catch (e: OutOfMemoryError) {
                // Zu wenig Speicher: Fehlermeldung statt Absturz zeigen
                // (gecachte Liste bleibt nutzbar).
                if (cached == null) {
                    _channelsState.value = ChannelsUiState.Error(
                        "Zu wenig Speicher, um die Kanalliste zu laden"
                    )
                }
            }
        }

        // Programmübersicht laden, zuerst aus dem Zwischenspeicher.
        epgLaden(line, zwischenspeicherZuerst = true)

        // Programmübersicht frisch halten: alle 15 Minuten prüfen und bei Bedarf still neu
        // laden, aber höchstens einen Abrufversuch pro Stunde.
        epgWachJob?.cancel()
        // The previous watcher is cancelled first, so only one watcher runs, tied to the most
        // recent line.
        epgWachJob = viewModelScope.launch {
            while (true) {
                // 15 * 60_000 is 900,000 ms between checks.
                delay(15 * 60_000L)
                // A tick is skipped while the guide is not in the Loaded state.
                val aktuell = _epgState.value as? EpgUiState.Loaded ?: continue
                val laeuft = epgLadeJob?.isActive == true
                val kuerzlichVersucht =
                    System.currentTimeMillis() - epgAbrufVersuchAm < 60 * 60_000L
                if (!laeuft && !kuerzlichVersucht && EpgCache.brauchtNeu(aktuell.byChannel, epgGeladenAm)) {
                    epgLaden(line, zwischenspeicherZuerst = false)
                }
            }
        }
    }

    private fun epgEinzelnStarten(line: Line) {
        val ordner = EpgDescriptionStore.ordner(getApplication<Application>().filesDir)
        val kennung = EpgCache.neueKennung(line.id) + "_einzeln"
        // Übrig gebliebene Einzelsender-Dateien früherer Abrufe entfernen
        ordner.listFiles()?.filter { it.name.endsWith("_einzeln.bin") }?.forEach { it.delete() }
        // The writer is created after the cleanup, so the cleanup removes only files from earlier
        // runs.
        val neu = EpgEinzeln(line, EpgDescriptionStore.schreiber(ordner, kennung))
        epgEinzeln = neu
        // The mode starts with an empty programme map and is filled per channel by epgFuerSender.
        setzeEpg(EpgUiState.Loaded(emptyMap(), neu.schreiber.lesbar()))
        _epgEinzelnAktiv.value = true
    }

    private fun epgEinzelnBeenden() {
        epgEinzelnJob?.cancel()
        // Ein Fehler beim Abschließen des Schreibers darf das Beenden nicht verhindern
        epgEinzeln?.schreiber?.let { runCatching { it.fertig() } }
        epgEinzeln = null
        _epgEinzelnAktiv.value = false
    }

    fun epgFuerSender(channels: List<Channel>) {
        // Returns at once when per-channel mode is not active.
        val e = epgEinzeln ?: return
        // Sender, deren Programm noch fehlt und noch nicht angefragt wurde
        val offen = channels.asSequence()
            .filter {
                // A channel qualifies only if it has both ids and was neither fetched nor
                // requested. distinctBy keeps the first channel per tvgId, and take(200) caps one
                // batch.
                it.streamId != null && it.tvgId != null && !e.programme.containsKey(it.tvgId) &&
                    !e.angefragt.contains(it.streamId)
            }
            .distinctBy { it.tvgId }
            .take(200)
            .toList()
        // Returning here leaves any running batch untouched.
        if (offen.isEmpty()) return
        // The previous batch is cancelled. Ids it already loaded stay in angefragt.
        epgEinzelnJob?.cancel()
        epgEinzelnJob = viewModelScope.launch {
            // Höchstens vier Abrufe gleichzeitig
            val takt = Semaphore(4)
            val gezeigt = Ref.LongRef()
            // coroutineScope waits for every child fetch before the final display at the end.
            coroutineScope { epgFuerSender(offen, takt, e, gezeigt, this@AppViewModel) }
            epgEinzelnZeigen(e)
        }
    }

    /** Einzel-EPG für die sichtbaren Sender des Guides nachladen bzw. anhalten. */
    fun aktualisiereGuideEpg(channels: List<Channel>) = epgFuerSender(channels)
    fun stoppeGuideEpg() { epgEinzelnJob?.cancel() }

    /** Einzel-EPG für den laufenden Sender im Player. */
    fun requestEpgFor(channel: Channel) = epgFuerSender(listOf(channel))

    internal fun epgEinzelnZeigen(e: EpgEinzeln) {
        // Nur anzeigen, solange dieser Einzelsender-Abruf noch gilt
        if (epgEinzeln !== e) return
        // The HashMap copy gives the state a snapshot that later writes to e.programme do not
        // change.
        setzeEpg(EpgUiState.Loaded(HashMap(e.programme), e.schreiber.lesbar()))
    }

    /*
     * Keeps the program guide (EPG) and the movie (VOD) catalog for one line as state flows, each
     * loaded by at most one coroutine job in viewModelScope. Both loaders show a saved copy first when
     * they can, then fetch from the network only if that copy is missing or too old. A failed fetch
     * never replaces data that is already on screen. Each loader keeps its own timestamps or filter so
     * that later calls can tell whether the shown data is still current.
     */

    private fun epgLaden(line: Line, zwischenspeicherZuerst: Boolean) {
        // Cancelling the earlier job keeps two runs from writing the guide state out of order.
        epgLadeJob?.cancel()
        if (zwischenspeicherZuerst) epgEinzelnBeenden()
        epgLadeJob = viewModelScope.launch {
            val context = getApplication<Application>()
            val dateienOrdner = context.filesDir
            val beschreibungsOrdner = EpgDescriptionStore.ordner(dateienOrdner)
            // Nur für Tests: ein Marker im Dateien-Ordner überspringt den
            // Zwischenspeicher und lässt den Abruf scheitern, so dass der
            // Sicherheitsnetz-Weg (einzeln nachladen) geprüft werden kann.
            val dateiFehlerSimuliert = File(dateienOrdner, "epg_einzeln_test").exists()

            // Zwischengespeicherte Programmzeitschrift zuerst zeigen.
            var geladen: EpgCache.Ladung? = null
            if (zwischenspeicherZuerst && !dateiFehlerSimuliert) {
                geladen = withContext(Dispatchers.IO) {
                    gespeichert(dateienOrdner, line, beschreibungsOrdner)
                }
            }
            if (geladen != null) {
                setzeEpg(EpgUiState.Loaded(geladen.byChannel, geladen.beschreibungen))
                epgGeladenAm = geladen.gespeichertAm
                // A saved guide that EpgCache.brauchtNeu still accepts ends the run without any
                // network request.
                if (!EpgCache.brauchtNeu(geladen.byChannel, geladen.gespeichertAm)) return@launch
            }
            // A guide already on screen stays visible during the refresh, except on weak devices,
            // where it gives way to Loading.
            if (_epgState.value !is EpgUiState.Loaded || MemoryBudget.istSchwachesGeraet(context)) {
                setzeEpg(EpgUiState.Loading)
            }
            epgAbrufVersuchAm = System.currentTimeMillis()

            val neu: EpgUiState = try {
                if (dateiFehlerSimuliert) throw IOException("Test: Programmdatei verweigert")
                val neuerKurzname = EpgCache.neueKennung(line.id)
                // The fetch is given a fresh short name from neueKennung rather than the line id,
                // so its files are not the ones the saved copy was read from.
                val daten = EpgFetcher.fetchEpg(XtreamUrls.epg(line), dateienOrdner, neuerKurzname)
                withContext(Dispatchers.IO) { speichereNeuesEpg(dateienOrdner, line, daten) }
                epgGeladenAm = System.currentTimeMillis()
                EpgUiState.Loaded(daten.byChannel, daten.beschreibungen)
            } catch (e: Exception) {
                EpgUiState.Error(e.message ?: "Unbekannter Fehler beim Laden des EPG")
            } catch (e: OutOfMemoryError) {
                // Sehr große Programmzeitschriften sprengen den Arbeitsspeicher –
                // sauber als Fehler melden.
                EpgUiState.Error("Zu wenig Speicher, um die Programmzeitschrift zu laden")
            }
            // Eine bereits angezeigte Programmzeitschrift bleibt bei einem Fehler stehen.
            if (neu is EpgUiState.Error && _epgState.value is EpgUiState.Loaded) return@launch
            // Sicherheitsnetz: Scheitert der Gesamt-EPG, wird einzeln nachgeladen.
            if (neu is EpgUiState.Error) {
                // With no guide on screen, a failed full fetch falls back to loading channels one
                // by one, and this run leaves the state to that fallback.
                epgEinzelnStarten(line)
                return@launch
            }
            // Stops any running per-channel loading before the full guide replaces it.
            epgEinzelnBeenden()
            setzeEpg(neu)
        }
    }
    /**
     * Without force, a saved catalog counts as fresh for 604 800 000 ms, which is 7 × 24 × 3 600
     * 000 ms, or seven days.
     */
    fun loadVodIfNeeded(line: Line, force: Boolean = false) {
        // Any call made while a load is running is dropped, even one with force set.
        if (vodLoadJob?.isActive == true) return
        vodLoadJob = viewModelScope.launch {
            val filter = categoryFilterRepository.selectedCategories(line.id, "vod").first()
            // A non-idle state built with the same filter needs no reload. After the user changes
            // categories, vodLoadedFilter no longer equals filter, so the loader runs again.
            if (!force && _vodState.value !is VodUiState.Idle && vodLoadedFilter == filter) return@launch

            val zwischengespeichert = if (force) null else {
                // A saved catalog built with a different filter is treated as missing.
                catalogCacheRepository.readVod(line.id)?.takeIf { it.filter == filter }
            }
            if (zwischengespeichert != null) {
                _vodState.value = VodUiState.Loaded(zwischengespeichert.items, zwischengespeichert.categoryCounts)
                vodLoadedFilter = filter
                // Zwischenspeicher jünger als 7 Tage: kein neuer Abruf
                if (System.currentTimeMillis() - zwischengespeichert.savedAt < CATALOG_MAX_AGE_MS) return@launch
            } else {
                _vodState.value = VodUiState.Loading
            }

            try {
                val catalog = XtreamVodFetcher.fetchVod(line, filter)
                // The filter is recorded before the catalog is published, so a later call compares
                // against this load.
                vodLoadedFilter = filter
                _vodState.value = VodUiState.Loaded(catalog.items, catalog.categoryCounts)
                catalogCacheRepository.saveVod(
                    line.id,
                    CatalogCacheRepository.CachedVod(
                        catalog.items, catalog.categoryCounts, filter, System.currentTimeMillis(),
                    ),
                )
            } catch (e: Exception) {
                // If a saved catalog is already shown, it stays on screen and the error is not
                // shown.
                if (zwischengespeichert == null) {
                    _vodState.value = VodUiState.Error(e.message ?: "Unbekannter Fehler beim Laden der Filme")
                }
            } catch (e: OutOfMemoryError) {
                if (zwischengespeichert == null) {
                    _vodState.value = VodUiState.Error("Zu wenig Speicher, um den Filme-Katalog zu laden")
                }
            }
        }
    }

    /*
     * Holds the series catalog and series-detail loading states for a line and passes favorite edits
     * to local storage and a remote API. A series list load reads the selected series categories and
     * shows a matching cached catalog at once. It fetches over the network when no fresh cache
     * applies, then writes the result back to the cache. A detail load sets Loading, then Loaded or
     * Error, and resetSeriesDetail returns it to Idle. Each favorite edit runs in one coroutine that
     * updates the repository first and then pushes the list remotely.
     */

    fun loadSeriesListIfNeeded(line: Line, force: Boolean = false) {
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
                if (System.currentTimeMillis() - cached.savedAt < CATALOG_MAX_AGE_MS) {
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

    /*
     * Connects UI actions to local favorite, pinned-channel and reminder storage. Each favorite change
     * runs in viewModelScope: it first writes to FavoritesRepository, then pushes the resulting list
     * to FavoritesApi under the same line id and list key, so local and remote copies stay in step.
     * Read methods return the repositories' Flows directly. Extra lists are addressed by an index that
     * FavoriteLists.extraKey turns into a list key.
     */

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
                channel.favoriteKey, channel.name, program.title,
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

    /*
     * Holds the UI actions for reordering channels and categories, pinning channels and filtering
     * categories, each keyed by a line id plus a group or media type. Reads come back as Flows
     * straight from the repositories, and every write runs in viewModelScope, so pending writes are
     * cancelled when the view model is cleared. Channel order changes are saved locally and also
     * pushed through a separate job, and channelOrderPush keeps only the latest push per line and
     * group alive.
     */

    /** Emits the manually set relative channel order for one group. */
    fun channelOrderFor(lineId: String, group: String): Flow<List<String>> =
        channelOrderRepository.order(lineId, group)

    /**
     * Swaps the channel with its neighbour in [visibleOrder] and persists the result. [visibleOrder]
     * is the current on-screen list, so the move starts from what the user actually sees.
     */
    fun moveChannel(
        lineId: String,
        group: String,
        visibleOrder: List<String>,
        channelKey: String,
        up: Boolean,
    ) {
        // If the key is not in the list, or the move would go past either end, the method returns
        // without writing or pushing anything.
        val index = visibleOrder.indexOf(channelKey)
        if (index < 0) return
        val target = if (up) index - 1 else index + 1
        if (target !in visibleOrder.indices) return
        // Swaps the two neighbours in a copy, so moving b up in [a, b, c] gives index 1, target 0
        // and the order [b, a, c].
        val reordered = visibleOrder.toMutableList()
        reordered[index] = reordered[target]
        reordered[target] = channelKey
        // The local write and the push below run as separate coroutines, so neither waits for the
        // other.
        viewModelScope.launch {
            channelOrderRepository.set(lineId, group, reordered)
            // Setting a manual order clears the pins of the group.
            pinnedChannelsRepository.clear(lineId, group)
        }
        pushChannelOrder(lineId, group, reordered)
    }

    /** Moves the channel to the very top of [visibleOrder] and persists the result. */
    fun moveChannelToTop(lineId: String, group: String, visibleOrder: List<String>, channelKey: String) {
        if (channelKey !in visibleOrder) return
        // List minus removes only the first match, so moving c to the top of [a, b, c] gives [c,
        // a, b].
        val reordered = listOf(channelKey) + (visibleOrder - channelKey)
        viewModelScope.launch {
            channelOrderRepository.set(lineId, group, reordered)
            pinnedChannelsRepository.clear(lineId, group)
        }
        pushChannelOrder(lineId, group, reordered)
    }

    /** Removes the whole manual channel order for a group. */
    fun resetChannelOrder(lineId: String, group: String) {
        viewModelScope.launch {
            // An empty list stands for no manual order, and pins are left untouched here, unlike
            // in the two move methods.
            channelOrderRepository.set(lineId, group, emptyList())
        }
        pushChannelOrder(lineId, group, emptyList())
    }

    /** Pushes a channel order, cancelling any push still pending for the same line and group. */
    private fun pushChannelOrder(lineId: String, group: String, order: List<String>) {
        // The newline keeps different line and group pairs from producing the same key, as long as
        // neither value contains a newline itself.
        val pushKey = "$lineId\n$group"
        // Cancelling the earlier job means that during rapid moves only the newest order is
        // pushed, if the earlier push has not finished yet.
        channelOrderPush[pushKey]?.cancel()
        channelOrderPush[pushKey] = viewModelScope.launch {
            pushChannelOrderRemote(lineId, group, order)
        }
    }

    /** Pins or unpins a channel. */
    fun togglePinnedChannel(lineId: String, group: String, channelKey: String) {
        // Only the key is passed, and the repository's toggle decides whether the channel ends up
        // pinned or unpinned.
        viewModelScope.launch { pinnedChannelsRepository.toggle(lineId, group, channelKey) }
    }

    /** The set of selected category names for one line and media type. */
    fun categoryFilterFor(lineId: String, mediaType: String): Flow<Set<String>> =
        categoryFilterRepository.selectedCategories(lineId, mediaType)

    /** Replaces the whole selection, e.g. to hide all categories shown. */
    fun setCategoryFilter(lineId: String, mediaType: String, categories: Set<String>) {
        viewModelScope.launch { categoryFilterRepository.setSelected(lineId, mediaType, categories) }
    }

    /** Loads the tab's catalog (VOD/series) for the line again, if needed. */
    fun reloadCategories(lineId: String, mediaType: String) {
        viewModelScope.launch {
            val line = repository.lines.first().firstOrNull { it.id == lineId } ?: return@launch
            if (mediaType == "vod") loadVodIfNeeded(line) else if (mediaType == "series") loadSeriesListIfNeeded(line)
        }
    }

    /** Toggles the filter of a category for the given line and media type. */
    fun toggleCategoryFilter(lineId: String, mediaType: String, category: String) {
        viewModelScope.launch {
            categoryFilterRepository.toggle(lineId, mediaType, category)
        }
    }

    /** Emits the manually set relative category order for one line and media type. */
    fun categoryOrderFor(lineId: String, mediaType: String): Flow<List<String>> =
        categoryFilterRepository.categoryOrder(lineId, mediaType)

    /**
     * Swaps the category with its neighbour in [visibleOrder] and persists the result.
     * [visibleOrder] is the current on-screen list, so the move starts from what the user sees.
     */
    fun moveCategory(
        lineId: String,
        mediaType: String,
        visibleOrder: List<String>,
        category: String,
        up: Boolean,
    ) {
        val index = visibleOrder.indexOf(category)
        if (index < 0) return
        val target = if (up) index - 1 else index + 1
        if (target !in visibleOrder.indices) return
        // This is the same neighbour swap as in moveChannel, but a category move clears no pins
        // and starts no push; it only saves the order locally.
        val reordered = visibleOrder.toMutableList()
        reordered[index] = reordered[target]
        reordered[target] = category
        viewModelScope.launch {
            categoryFilterRepository.setCategoryOrder(lineId, mediaType, reordered)
        }
    }

    /** Clears the manual category order. */
    fun resetCategoryOrder(lineId: String, mediaType: String) {
        // Unlike resetChannelOrder, this calls a dedicated clear instead of saving an empty list.
        viewModelScope.launch {
            categoryFilterRepository.clearCategoryOrder(lineId, mediaType)
        }
    }

    /*
     * Category-filter actions are forwarded to a repository in viewModelScope coroutines. The
     * update flow is a state machine in one MutableStateFlow: a check ends in up-to-date, available or
     * error, and a download reports progress, then ready-to-install or error. The UI then marks the
     * install as started or resets the state to idle.
     */

    fun clearCategoryFilter(lineId: String, mediaType: String) {
        viewModelScope.launch { categoryFilterRepository.clear(lineId, mediaType) }
    }

    /**
     * Wählt für den Medientyp der Line alle deutschen Kategorien aus
     * [allCategories] vor und speichert diese Auswahl.
     */
    fun preselectGermanCategories(lineId: String, mediaType: String, allCategories: List<String>) {
        viewModelScope.launch {
            // toSet drops duplicate names. An empty or all-foreign list stores an empty selection.
            val deutsch = allCategories.filter { isGermanCategoryName(it) }.toSet()
            categoryFilterRepository.setSelected(lineId, mediaType, deutsch)
        }
    }

    // App-Update
    fun checkForUpdate() {
        viewModelScope.launch {
            _updateState.value = UpdateUiState.Checking
            _updateState.value = try {
                // The installed version label is sent to the server and compared below.
                val meta = UpdateChecker.fetchLatestMeta(BuildConfig.VERSION_NAME, deviceId)
                // Order matters: a missing APK and a blank label are caught before the comparison,
                // so only a strictly newer label yields Available.
                when {
                    meta == null -> UpdateUiState.Error("Auf dem Update-Server liegt noch keine APK.")
                    meta.versionLabel.isBlank() -> UpdateUiState.Error("Die hochgeladene APK hat keine Versionsbezeichnung.")
                    !istNeuereVersion(meta.versionLabel, BuildConfig.VERSION_NAME) -> UpdateUiState.UpToDate
                    else -> UpdateUiState.Available(meta.versionLabel)
                }
            } catch (e: Exception) {
                UpdateUiState.Error(e.message ?: "Update-Server nicht erreichbar")
            }
        }
    }

    fun downloadUpdate() {
        viewModelScope.launch {
            // Every download targets this same path in the cache directory.
            val ziel = File(getApplication<Application>().cacheDir, "update.apk")
            _updateState.value = UpdateUiState.Downloading(0f)
            _updateState.value = try {
                // The callback posts intermediate progress states; once download returns, the
                // outer assignment replaces the last one with ReadyToInstall.
                val datei = ApkDownloader.download(ziel) { fortschritt ->
                    _updateState.value = UpdateUiState.Downloading(fortschritt)
                }
                UpdateUiState.ReadyToInstall(datei)
            } catch (e: Exception) {
                UpdateUiState.Error(e.message ?: "Download fehlgeschlagen")
            }
        }
    }

    /**
     * Runs synchronously without a coroutine, so the UI sees the change at once.
     */
    fun resetUpdateState() {
        _updateState.value = UpdateUiState.Idle
    }

    fun markInstallStarted(file: File) {
        _updateState.value = UpdateUiState.InstallStarted(file)
    }

    /**
     * Per-line EPG holder: the concurrent collections let several coroutines store programme lists
     * and record requested keys at the same time.
     */
    internal class EpgEinzeln(
        val line: Line,
        val schreiber: EpgDescriptionStore.Schreiber,
    ) {
        val programme = ConcurrentHashMap<String, List<EpgProgram>>()
        val angefragt: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}

/**
 * Lädt für die offenen Sender das kurze EPG (eine Anfrage je Sender),
 * gedrosselt über den Semaphor.
 */
private fun CoroutineScope.epgFuerSender(
    offen: List<Channel>,
    takt: Semaphore,
    einzeln: AppViewModel.EpgEinzeln,
    gezeigt: Ref.LongRef,
    model: AppViewModel,
) {
    for (kanal in offen) launch(Dispatchers.IO) {
        takt.withPermit {
            // Every channel passed in must have streamId and tvgId set; a null throws here, before
            // the try.
            val sid = kanal.streamId!!
            // Leaving here skips the display refresh too; an id stays in the set only after a
            // successful load, so a failed one can be retried.
            if (!einzeln.angefragt.add(sid)) return@launch   // schon angefragt
            var fertig = false
            try {
                val liste = XtreamEpgEinzeln.laden(einzeln.line, sid, kanal.tvgId!!, einzeln.schreiber)
                einzeln.programme[kanal.tvgId] = liste
                fertig = true
            } catch (_: Exception) {
                // Einzel-EPG nicht verfügbar -> still ignorieren
            } finally {
                // bei einem Fehler (z.B. abgebrochen) darf der Sender erneut gefragt werden
                if (!fertig) einzeln.angefragt.remove(sid)
            }
        }
        // Anzeige höchstens alle 400 ms nachziehen
        val jetzt = System.currentTimeMillis()
        // Example: last refresh at 1000 ms, so a finish at 1300 skips it and one at 1401 refreshes
        // and becomes the new mark.
        if (jetzt - gezeigt.element > 400) {
            gezeigt.element = jetzt
            withContext(Dispatchers.Main) { model.epgEinzelnZeigen(einzeln) }
        }
    }
}

/**
 * Sichert frisch geladene EPG-Daten der Line im EPG-Cache auf der Platte.
 * Ein Fehler beim Speichern landet im zurückgegebenen [Result].
 */
internal fun speichereNeuesEpg(filesDir: File?, line: Line, daten: EpgFetcher.EpgDaten): Result<Unit> = runCatching {
    // The !! throws inside runCatching, so a null filesDir becomes a failed Result instead of a
    // crash.
    EpgCache.speichern(filesDir!!, line.id, daten.byChannel, daten.beschreibungen)
}

/**
 * Liest das gespeicherte EPG der Line aus dem Cache; bei einem Fehler null.
 */
private fun gespeichert(filesDir: File?, line: Line, descOrdner: File): EpgCache.Ladung? =
    runCatching { EpgCache.laden(filesDir!!, line.id, descOrdner) }.getOrNull()

/**
 * Sendet die Senderreihenfolge einer Gruppe nach kurzer Wartezeit (800 ms)
 * über die [ChannelOrderApi].
 */
private suspend fun pushChannelOrderRemote(lineId: String, group: String, order: List<String>) {
    // The delay is cancellable, so cancelling during these 800 ms means nothing is sent.
    delay(800L)
    ChannelOrderApi.push(lineId, group, order)
}
