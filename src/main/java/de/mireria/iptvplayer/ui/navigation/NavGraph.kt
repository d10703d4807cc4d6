package de.mireria.iptvplayer.ui.navigation

import android.app.Activity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.mireria.iptvplayer.BuildConfig
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.net.FeedbackApi
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.UpdateUiState
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.screens.AddLineScreen
import de.mireria.iptvplayer.ui.screens.CrashLogScreen
import de.mireria.iptvplayer.ui.screens.FeedbackScreen
import de.mireria.iptvplayer.ui.screens.LineEntryServerScreen
import de.mireria.iptvplayer.ui.screens.MenuScreen
import de.mireria.iptvplayer.ui.screens.RecordingsScreen
import de.mireria.iptvplayer.ui.screens.ParentalPinDialog
import de.mireria.iptvplayer.ui.screens.SettingsScreen
import de.mireria.iptvplayer.ui.theme.LocalRowFocusScalePercent
import de.mireria.iptvplayer.util.BackKeyEvents
import de.mireria.iptvplayer.util.FeedbackIdentity
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.ScreenPowerEvents
import de.mireria.iptvplayer.util.SearchFocusTracker
import kotlinx.coroutines.launch

private const val NEWEST_WINDOW_DAYS = 7L

/**
 * addedAt is in epoch seconds, not milliseconds, because the cutoff is built from
 * currentTimeMillis divided by 1000.
 */
internal fun isRecentlyAdded(addedAt: Long): Boolean {
    // A zero or negative timestamp is treated as unknown and never counts as recently added.
    if (addedAt <= 0L) return false
    // The window is 7 × 24 × 60 × 60 = 604800 seconds, so with the current time at 1000000 s the
    // cutoff is 395200 s and anything added at or after it counts.
    val cutoffSeconds = System.currentTimeMillis() / 1000 - NEWEST_WINDOW_DAYS * 24 * 60 * 60
    return addedAt >= cutoffSeconds
}

@Composable
fun IptvNavGraph(
    navController: NavHostController = rememberNavController(),
) {
    val viewModel: AppViewModel = viewModel()

    val rowFocusScalePercent by viewModel.rowFocusScalePercent.collectAsState()
    val extraListNames by viewModel.extraFavoritesListNames.collectAsState()
    val extraListEnabled by viewModel.extraFavoritesListEnabled.collectAsState()

    // Nur die eingeschalteten Zusatz-Favoritenlisten (fehlender Schalter gilt als aus).
    val activeExtraLists = extraListNames.filterIndexed { index, _ -> extraListEnabled.getOrElse(index) { false } }
    // This uses the same filter as activeExtraLists, so position i in this list is the original
    // index of activeExtraLists[i]. Both must change together or the names and indices drift
    // apart.
    val activeExtraIndices = extraListNames.indices.filter { extraListEnabled.getOrElse(it) { false } }

    val parentalLockActive by viewModel.parentalLockActive.collectAsState()
    // The PIN dialog is shown while a category is pending. Category and action are cleared
    // together on success or dismiss.
    val pendingLockedCategory = remember { mutableStateOf<String?>(null) }
    val pendingLockedAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val pinError = remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val updateState by viewModel.updateState.collectAsState()
    var updateNoticeDismissed by remember { mutableStateOf(false) }
    // The update check runs once when the graph enters composition.
    LaunchedEffect(Unit) { viewModel.checkForUpdate() }

    val vodHistory = viewModel.vodHistory.collectAsState()
    val seriesHistory = viewModel.seriesHistory.collectAsState()
    val savedVodSortMode = viewModel.vodSortMode.collectAsState()
    val savedSeriesSortMode = viewModel.seriesSortMode.collectAsState()
    val fastZap = viewModel.fastZap.collectAsState()
    val playerVolumePercent = viewModel.playerVolumePercent.collectAsState()
    val introErkennung = viewModel.vorspannErkennung.collectAsState()
    val tonVersatzMs = viewModel.tonVersatzMs.collectAsState()
    val roomName = viewModel.roomName.collectAsState()
    val roomCode = viewModel.roomCode.collectAsState()

    val playerChannels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val playerSeriesId = remember { mutableStateOf<String?>(null) }
    val playerContentKeys = remember { mutableStateOf<List<String>>(emptyList()) }

    val watchedKeys = viewModel.watchedKeys.collectAsState()
    // Recomputed only when watchedKeys changes. Keys that yield no series id, such as non-episode
    // keys, are dropped, and duplicates collapse in the set.
    val startedSeriesIds = remember(watchedKeys.value) {
        watchedKeys.value.mapNotNull { WatchedRepository.seriesIdOfEpisodeKey(it) }.toSet()
    }

    val playerStartIndex = remember { mutableStateOf(0) }
    val playerIsLive = remember { mutableStateOf(true) }
    val playerCatchUpProgram = remember { mutableStateOf<EpgProgram?>(null) }
    val currentLine = remember { mutableStateOf<Line?>(null) }
    val selectedTab = remember { mutableStateOf(MediaTab.LIVE) }
    val sprungKanal = remember { mutableStateOf<String?>(null) }
    val sprungZappListe = remember { mutableStateOf<List<String>?>(null) }
    val launcherEinstieg = remember { mutableStateOf<String?>(null) }
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val showFavoritesOnly = remember { mutableStateOf(false) }
    val activeExtraListIndex = remember { mutableStateOf<Int?>(null) }
    val editingExtraListIndex = remember { mutableStateOf(0) }
    val mediaFavoritesType = remember { mutableStateOf("vod") }
    val showClassicChannelList = remember { mutableStateOf(false) }
    val showVodFavoritesOnly = remember { mutableStateOf(false) }
    val showVodNewestOnly = remember { mutableStateOf(false) }
    val showVodRecentOnly = remember { mutableStateOf(false) }
    val showSeriesFavoritesOnly = remember { mutableStateOf(false) }
    val showSeriesNewestOnly = remember { mutableStateOf(false) }
    val showSeriesRecentOnly = remember { mutableStateOf(false) }
    val vodSearchQuery = remember { mutableStateOf("") }
    val showVodGlobalSearch = remember { mutableStateOf(false) }
    val seriesSearchQuery = remember { mutableStateOf("") }
    val showSeriesGlobalSearch = remember { mutableStateOf(false) }
    val vodHandySucheStart = remember { mutableStateOf(false) }
    val seriesHandySucheStart = remember { mutableStateOf(false) }
    val selectedSeries = remember { mutableStateOf<SeriesItem?>(null) }
    val lastOpenedVodId = remember { mutableStateOf<String?>(null) }
    val selectedSeason = remember { mutableStateOf<Int?>(null) }
    val lastOpenedEpisodeKey = remember { mutableStateOf<String?>(null) }
    val autoConnectAttempted = remember { mutableStateOf(false) }

    // Each menu key press pops one back-stack entry.
    LaunchedEffect(Unit) { MenuKeyEvents.pressed.collect { navController.popBackStack() } }
    LaunchedEffect(Unit) { MenuKeyEvents.overviewRequested.collect { navController.navigate(Routes.MEDIA_TYPE) } }
    // A launcher target that arrives while the app is open goes through the start page.
    val launcherZiel = LauncherSprung.ziel.collectAsState()
    LaunchedEffect(launcherZiel.value) { popToMediaTypeIfNeeded(navController, launcherZiel) }

    // Akku-Sparen: App im Hintergrund oder Bildschirm aus an das ViewModel melden.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on lifecycleOwner re-registers the observer if the owner changes. onDispose removes
    // it so no stale observer keeps calling the ViewModel.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> viewModel.onScreenOff()
                Lifecycle.Event.ON_START -> viewModel.onScreenOn()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Screen on/off broadcasts are reported in addition to ON_START/ON_STOP, so the ViewModel can
    // receive both for the same transition.
    LaunchedEffect(Unit) { ScreenPowerEvents.screenOff.collect { viewModel.onScreenOff() } }
    LaunchedEffect(Unit) { ScreenPowerEvents.screenOn.collect { viewModel.onScreenOn() } }

    // Zurück-Taste auf dem Einstiegsbildschirm bestätigen, damit nie versehentlich beendet wird.
    val context = LocalContext.current
    // When the context is not an Activity, the exit dialog is never raised and back always pops.
    val activity = context as? Activity
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    var showExitConfirm by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val isSearchFocused by SearchFocusTracker.isFocused.collectAsState()
    // Order matters: a focused search field takes the back key first, then the exit confirmation
    // on the entry route, and only otherwise is the back stack popped.
    LaunchedEffect(Unit) {
        BackKeyEvents.pressed.collect(
            BackPressCollector<Unit>(
                focusManager, navController, activity,
                isSearchFocused = { isSearchFocused },
                currentBackStackEntry = { currentBackStackEntry },
                launcherEinstieg = { launcherEinstieg.value },
                clearLauncherEinstieg = { launcherEinstieg.value = null },
                showExitDialog = { showExitConfirm = true },
            )
        )
    }

    if (showExitConfirm) {
        AlertDialog(
            onDismissRequest = { showExitConfirm = false },
            confirmButton = {
                TvKnopf(onClick = { activity?.finish() }) {
                    Text("Beenden")
                }
            },
            dismissButton = {
                TvKnopf(onClick = { showExitConfirm = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("App beenden?") },
        )
    }

    // Offene Antworten auf Feedback nacheinander anzeigen.
    val feedbackContext = LocalContext.current
    var offeneAntworten by remember { mutableStateOf<List<FeedbackApi.Antwort>>(emptyList()) }
    // Replies are fetched once when this graph first enters composition.
    LaunchedEffect(Unit) { offeneAntworten = FeedbackApi.antwortenHolen(feedbackContext) }
    // Only the first open reply is shown. "Okay" removes it, which brings up the next one. An
    // empty onDismissRequest means each reply must be confirmed explicitly.
    offeneAntworten.firstOrNull()?.let { antwort ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TvKnopf(onClick = {
                    FeedbackIdentity.merkeGesehen(feedbackContext, antwort.at)
                    offeneAntworten = offeneAntworten - antwort
                }) {
                    Text("Okay")
                }
            },
            title = { Text("Neue Antwort") },
            text = { Text(antwort.text) },
        )
    }

    // Once dismissed, the update notice stays hidden for the lifetime of this composition, even if
    // updateState emits again.
    val availableUpdate = (updateState as? UpdateUiState.Available)
        ?.takeUnless { updateNoticeDismissed }
    availableUpdate?.let { info ->
        AlertDialog(
            onDismissRequest = { updateNoticeDismissed = true },
            confirmButton = {
                TvKnopf(onClick = {
                    updateNoticeDismissed = true
                    navController.navigate(Routes.SETTINGS)
                }) {
                    Text("Herunterladen")
                }
            },
            dismissButton = {
                TvKnopf(onClick = { updateNoticeDismissed = true }) {
                    Text("Später")
                }
            },
            title = { Text("Update verfügbar") },
            text = { Text("Version ${info.versionLabel} liegt bereit. Installiert ist ${BuildConfig.VERSION_NAME}.") },
        )
    }

    pendingLockedCategory.value?.let { name ->
        ParentalPinDialog(
            categoryName = name,
            onConfirm = { pin ->
                scope.launch {
                    // The PIN check suspends, so it runs in the composable's scope. A wrong PIN
                    // leaves the dialog open and shows the error.
                    if (viewModel.checkParentalPin(pin)) {
                        // The action is read before the pending state is cleared. Clearing first
                        // would lose it, and it then runs after the dialog has been removed.
                        val action = pendingLockedAction.value
                        pendingLockedCategory.value = null
                        pendingLockedAction.value = null
                        pinError.value = null
                        action?.invoke()
                    } else {
                        pinError.value = "PIN ist falsch"
                    }
                }
            },
            onDismiss = { pendingLockedCategory.value = null; pendingLockedAction.value = null; pinError.value = null },
            errorText = pinError.value,
        )
    }

    // Every screen inside the NavHost reads the row focus scale from this provider.
    CompositionLocalProvider(LocalRowFocusScalePercent provides rowFocusScalePercent) {
        // The line list is the start destination; it connects to the last line and opens the start page.
        NavHost(navController = navController, startDestination = Routes.LINES) {
            composable(Routes.LINES) {
                lineListEntry(viewModel, navController, autoConnectAttempted, currentLine)
            }
            composable(Routes.ADD_LINE) {
                val loginTestState by viewModel.loginTestState.collectAsState()
                AddLineScreen(
                    loginTestState = loginTestState,
                    onTestLogin = viewModel::testLogin,
                    onSave = { name, host, username, password ->
                        viewModel.addLine(name, host, username, password)
                        viewModel.resetLoginTest()
                        navController.popBackStack()
                    },
                    onOpenPhoneEntry = { navController.navigate(Routes.LINE_ENTRY_SERVER) },
                )
            }
            composable(Routes.LINE_ENTRY_SERVER) {
                LineEntryServerScreen(onLinesReceived = viewModel::addLines)
            }
            composable(Routes.MEDIA_TYPE) {
                StartseiteInhalt(
                    viewModel, navController, currentLine, launcherEinstieg, selectedTab, showFavoritesOnly,
                    activeExtraListIndex, showClassicChannelList, sprungZappListe, sprungKanal, playerChannels,
                    playerSeriesId, playerContentKeys, playerStartIndex, playerIsLive, playerCatchUpProgram, it,
                )
            }
            composable(Routes.SETTINGS) {
                SettingsScreen(
                    updateState = updateState,
                    onCheckForUpdate = viewModel::checkForUpdate,
                    onDownloadUpdate = viewModel::downloadUpdate,
                    onResetUpdateState = viewModel::resetUpdateState,
                    onInstallStarted = viewModel::markInstallStarted,
                )
            }
            composable(Routes.DIAG_FEEDBACK) {
                FeedbackScreen(onFertig = { navController.popBackStack() })
            }
            composable(Routes.MENU) {
                MenuScreen(
                    onOpenLines = { navController.navigate(Routes.LINES) },
                    onOpenPlayerSettings = { navController.navigate(Routes.PLAYER_SETTINGS) },
                    onOpenVersion = { navController.navigate(Routes.SETTINGS) },
                    onOpenFavoritesLists = { navController.navigate(Routes.FAVORITES_LISTS) },
                    onOpenRecordings = { navController.navigate(Routes.RECORDINGS) },
                    onOpenCategoryOrder = { navController.navigate(Routes.CATEGORY_ORDER) },
                    onOpenParentalLock = { navController.navigate(Routes.PARENTAL_LOCK) },
                    parentalLockActive = parentalLockActive,
                )
            }
            composable(Routes.FAVORITES_LISTS) {
                favoritesListsScreenContent(
                    navController, viewModel, currentLine, viewModel.extraFavoritesListNames.collectAsState(),
                    viewModel.extraFavoritesListEnabled.collectAsState(), editingExtraListIndex, mediaFavoritesType, it,
                )
            }
            composable(Routes.FAVORITES_EDIT) { favoritesEditRoute(it, viewModel, navController, currentLine) }
            composable(Routes.EXTRA_FAVORITES_EDIT) {
                it.FavoritesEditEntry(
                    viewModel, navController, currentLine, editingExtraListIndex,
                    viewModel.extraFavoritesListNames.collectAsState(), this,
                )
            }
            composable(Routes.EXTRA_FAVORITES_NAME) {
                favoritesListNameEntry(
                    viewModel, navController, viewModel.extraFavoritesListNames.collectAsState(), editingExtraListIndex, it,
                )
            }
            composable(Routes.MEDIA_FAVORITES_EDIT) {
                it.MediaFavoritesEntry(viewModel, navController, currentLine, mediaFavoritesType, this)
            }
            composable(Routes.PARENTAL_LOCK) {
                parentalLockContent(viewModel, scope, viewModel.parentalLockActive.collectAsState(), it)
            }
            composable(Routes.PLAYER_SETTINGS) {
                playerSettingsRoute(
                    it, viewModel, navController, viewModel.vorspannErkennung.collectAsState(),
                    viewModel.tonVersatzMs.collectAsState(), viewModel.roomName.collectAsState(),
                    viewModel.roomCode.collectAsState(),
                )
            }
            composable(Routes.DIAG_ZAP_TIME) { zapTimeRoute(it, viewModel, viewModel.fastZap.collectAsState()) }
            composable(Routes.DIAG_PLAYBACK_ERRORS, content = ComposableSingletons.playbackErrorLogScreenLambda)
            composable(Routes.DIAG_FREEZE_LOG, content = ComposableSingletons.freezeLogScreenLambda)
            // Gemeldet wird über die Feedback-Seite, die die gespeicherten Abstürze mitschickt.
            composable(Routes.DIAG_CRASH_LOG) { CrashLogScreen(onMelden = { navController.navigate(Routes.DIAG_FEEDBACK) }) }
            composable(Routes.DIAG_KEYS, content = ComposableSingletons.keyDiagnosticsScreenLambda)
            composable(Routes.DIAG_SPEICHER, content = ComposableSingletons.storageScreenLambda)
            composable(Routes.VOD_LIST) {
                vodListContent(
                    viewModel, vodHistory, navController, vodHandySucheStart, selectedCategory, currentLine,
                    showVodFavoritesOnly, showVodNewestOnly, showVodRecentOnly, showVodGlobalSearch, lastOpenedVodId,
                    watchedKeys, savedVodSortMode, vodSearchQuery, playerChannels, playerStartIndex, playerIsLive,
                    playerSeriesId, playerContentKeys, playerCatchUpProgram, this, it,
                )
            }
            composable(Routes.SERIES_LIST) {
                seriesListContent(
                    viewModel, seriesHistory, startedSeriesIds, navController, seriesHandySucheStart, selectedCategory,
                    currentLine, showSeriesFavoritesOnly, showSeriesNewestOnly, showSeriesRecentOnly,
                    showSeriesGlobalSearch, selectedSeries, savedSeriesSortMode, seriesSearchQuery, selectedSeason,
                    lastOpenedEpisodeKey, this, it,
                )
            }
            composable(Routes.PLAYER) {
                iptvNavGraphContent(
                    viewModel, it, currentLine, playerChannels, playerStartIndex, playerIsLive, playerCatchUpProgram,
                    playerSeriesId, playerContentKeys, scope, activeExtraLists, activeExtraIndices, fastZap,
                    introErkennung, playerVolumePercent, tonVersatzMs, roomName, roomCode, this,
                )
            }
            composable(Routes.SERIES_DETAIL) {
                SeriesDetailRoute(
                    viewModel, navController, selectedSeries, currentLine, selectedSeason, lastOpenedEpisodeKey,
                    watchedKeys, playerChannels, playerStartIndex, playerIsLive, playerSeriesId, playerContentKeys,
                    playerCatchUpProgram, it,
                )
            }
            composable(Routes.RECORDINGS) {
                RecordingsScreen(onPlay = {
                    playRecording(navController, playerChannels, playerStartIndex, playerIsLive, playerSeriesId, playerContentKeys, playerCatchUpProgram, it)
                })
            }
            composable(Routes.BROWSE) {
                categoryListContent(
                    viewModel, currentLine, selectedTab, activeExtraIndices, viewModel.parentalLockActive.collectAsState(),
                    navController, activeExtraLists, selectedCategory, showFavoritesOnly, activeExtraListIndex,
                    showClassicChannelList, pinError, pendingLockedCategory, pendingLockedAction,
                    viewModel.vodHistory.collectAsState(), vodSearchQuery, showVodFavoritesOnly, showVodNewestOnly,
                    showVodGlobalSearch, showVodRecentOnly, vodHandySucheStart, viewModel.seriesHistory.collectAsState(),
                    seriesSearchQuery, showSeriesFavoritesOnly, showSeriesNewestOnly, showSeriesGlobalSearch,
                    showSeriesRecentOnly, seriesHandySucheStart,
                )
            }
            composable(Routes.LIVE_CHANNELS) {
                channelScreenContent(
                    viewModel, scope, navController, currentLine, activeExtraListIndex, selectedCategory,
                    showFavoritesOnly, showClassicChannelList, viewModel.extraFavoritesListNames.collectAsState(),
                    viewModel.extraFavoritesListEnabled.collectAsState(), playerChannels, playerSeriesId,
                    playerContentKeys, playerStartIndex, playerIsLive, playerCatchUpProgram, it,
                )
            }
            composable(Routes.CHANNEL_ORDER) { channelOrderEntry(viewModel, currentLine, selectedCategory, this, it) }
            composable(Routes.CATEGORY_ORDER) { categoryOrderEntry(viewModel, currentLine, selectedTab, it) }
        }
    }
}
