/*
 * Builds the app's whole navigation graph on a single AppViewModel and binds each route to its
 * screen. IptvNavGraph hoists the state shared between screens above the NavHost as remembered
 * MutableStates: the player queue, the current line, the tab and category, and the list view
 * flags. A source screen writes these states and then navigates, and the destination reads them
 * when it composes. Key, launcher, lifecycle and screen power events are collected once in
 * LaunchedEffects, and the app-wide dialogs (exit, feedback answers, update, parental PIN) are
 * composed next to the NavHost. The helper composables filter and order channels, films and series
 * by the active view, then fill the player states before opening the player route.
 */
package de.mireria.iptvplayer.ui.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.mireria.iptvplayer.BuildConfig
import de.mireria.iptvplayer.data.model.AufnahmeDatei
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesEpisode
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.data.model.episodeFavoriteKey
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.net.FeedbackApi
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.data.net.XtreamUrls
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.data.repository.applyCategoryOrder
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.data.util.isGermanCategoryName
import de.mireria.iptvplayer.data.util.isRestrictedCategoryName
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.EpgUiState
import de.mireria.iptvplayer.ui.SeriesDetailUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.UpdateUiState
import de.mireria.iptvplayer.ui.VodUiState
import de.mireria.iptvplayer.ui.components.SortMode
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.screens.AddLineScreen
import de.mireria.iptvplayer.ui.screens.CategoryListScreen
import de.mireria.iptvplayer.ui.screens.CategoryOrderScreen
import de.mireria.iptvplayer.ui.screens.ChannelListScreen
import de.mireria.iptvplayer.ui.screens.CrashLogScreen
import de.mireria.iptvplayer.ui.screens.EpgGuideScreen
import de.mireria.iptvplayer.ui.screens.FavoritesEditScreen
import de.mireria.iptvplayer.ui.screens.FavoritesListNameScreen
import de.mireria.iptvplayer.ui.screens.FavoritesListsScreen
import de.mireria.iptvplayer.ui.screens.FeedbackScreen
import de.mireria.iptvplayer.ui.screens.LineEntryServerScreen
import de.mireria.iptvplayer.ui.screens.MenuScreen
import de.mireria.iptvplayer.ui.screens.MovieListScreen
import de.mireria.iptvplayer.ui.screens.ParentalLockSettingsScreen
import de.mireria.iptvplayer.ui.screens.ParentalPinDialog
import de.mireria.iptvplayer.ui.screens.RecordingsScreen
import de.mireria.iptvplayer.ui.screens.SeriesDetailScreen
import de.mireria.iptvplayer.ui.screens.SeriesListScreen
import de.mireria.iptvplayer.ui.screens.SettingsScreen
import de.mireria.iptvplayer.ui.screens.SortierEditor
import de.mireria.iptvplayer.ui.screens.SortierEintrag
import de.mireria.iptvplayer.ui.theme.LocalRowFocusScalePercent
import de.mireria.iptvplayer.ui.util.AufnahmeListe
import de.mireria.iptvplayer.util.BackKeyEvents
import de.mireria.iptvplayer.util.FeedbackIdentity
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.ScreenPowerEvents
import de.mireria.iptvplayer.util.SearchFocusTracker
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Length of the window, in days, in which an item counts as newly added. isRecentlyAdded turns it
 * into seconds: 7 × 24 × 60 × 60 = 604,800.
 */
private const val NEWEST_WINDOW_DAYS = 7L

/**
 * addedAt is treated as Unix seconds, because it is compared with the current milliseconds divided
 * by 1000. Zero or negative means no known time, and such an item never counts as recent. Example:
 * with the clock at 1,000,000 s the cutoff is 1,000,000 − 604,800 = 395,200. So addedAt 400,000 is
 * recent, 300,000 is not, and exactly 395,200 still counts.
 */
internal fun isRecentlyAdded(addedAt: Long): Boolean {
    if (addedAt <= 0L) return false
    val cutoffSeconds = System.currentTimeMillis() / 1000 - NEWEST_WINDOW_DAYS * 24 * 60 * 60
    return addedAt >= cutoffSeconds
}

/**
 * Root composable of the app's navigation. navController defaults to a remembered controller, so a
 * caller only passes one in to drive or observe navigation from outside. Every state declared in
 * this function outlives single destinations but is lost once this composable leaves composition,
 * because it is held by plain remember.
 */
@Composable
fun IptvNavGraph(
    navController: NavHostController = rememberNavController(),
) {
    // Obtained once here and passed explicitly to every destination. All screens therefore share
    // one AppViewModel rather than each destination resolving its own instance from its back stack
    // entry.
    val viewModel: AppViewModel = viewModel()

    val rowFocusScalePercent by viewModel.rowFocusScalePercent.collectAsState()
    val extraListNames by viewModel.extraFavoritesListNames.collectAsState()
    val extraListEnabled by viewModel.extraFavoritesListEnabled.collectAsState()

    // Nur die eingeschalteten Zusatz-Favoritenlisten (fehlender Schalter gilt als aus).
    val activeExtraLists = extraListNames.filterIndexed { index, _ -> extraListEnabled.getOrElse(index) { false } }
    // Real indices of the enabled extra lists, kept parallel to activeExtraLists: position i among
    // the shown labels maps back to activeExtraIndices[i]. Example: names [A, B, C] with switches
    // [false, true] give activeExtraLists [B] and activeExtraIndices [1]. C has no switch at all
    // and is treated as off.
    val activeExtraIndices = extraListNames.indices.filter { extraListEnabled.getOrElse(it) { false } }

    val parentalLockActive by viewModel.parentalLockActive.collectAsState()
    // A non-null pendingLockedCategory shows the PIN dialog further down. pendingLockedAction
    // holds the navigation that withParentalCheck held back, and pinError is the dialog's error
    // line; all three are written together by withParentalCheck and cleared together by the
    // dialog.
    val pendingLockedCategory = remember { mutableStateOf<String?>(null) }
    val pendingLockedAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val pinError = remember { mutableStateOf<String?>(null) }

    // Bound to IptvNavGraph, not to a destination. Coroutines launched through it (PIN check, lock
    // removal, recordings) keep running after their screen is left and are cancelled only when the
    // whole graph leaves composition.
    val scope = rememberCoroutineScope()
    val updateState by viewModel.updateState.collectAsState()
    var updateNoticeDismissed by remember { mutableStateOf(false) }
    // Runs the update check once, when the graph first enters composition. The result arrives
    // through updateState and drives both the update dialog below and the settings destination.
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

    // The player* states are the hand-over to the player route: a screen sets channels, start
    // index, live flag, series id, content keys and catch-up program, and only then navigates to
    // "player". playerContentKeys is either empty, as for live channels, or holds one key per
    // entry of playerChannels in the same order.
    val playerChannels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val playerSeriesId = remember { mutableStateOf<String?>(null) }
    val playerContentKeys = remember { mutableStateOf<List<String>>(emptyList()) }

    val watchedKeys = viewModel.watchedKeys.collectAsState()
    // Ids of series with at least one watched episode, recomputed only when the set of watched
    // keys changes. Keys for which seriesIdOfEpisodeKey returns null are dropped, so non-episode
    // keys add nothing.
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
    // Shared by the live, film and series lists. Whichever category list handler ran last wrote
    // it, so each list reads the category of the most recent selection.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val showFavoritesOnly = remember { mutableStateOf(false) }
    // Index of the extra favourites list shown by the live channel screen, in real list numbering,
    // not in position among the shown labels. null means the main favourites or a plain category.
    val activeExtraListIndex = remember { mutableStateOf<Int?>(null) }
    // The extra list that the edit and rename destinations act on. It is written just before
    // navigating to them, because those routes carry no argument.
    val editingExtraListIndex = remember { mutableStateOf(0) }
    // Either "vod" or "series". MediaFavoritesEntry treats any value other than "series" as films.
    val mediaFavoritesType = remember { mutableStateOf("vod") }
    val showClassicChannelList = remember { mutableStateOf(false) }
    // The four show* flags per media kind select the list view: favourites, newest, recently
    // viewed or global search. The handlers in categoryListContent leave at most one of them true,
    // and with all four false the list shows selectedCategory.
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
    // One-shot flags telling the next film or series list to open the phone search immediately.
    // The list resets its flag after its first composition.
    val vodHandySucheStart = remember { mutableStateOf(false) }
    val seriesHandySucheStart = remember { mutableStateOf(false) }
    val selectedSeries = remember { mutableStateOf<SeriesItem?>(null) }
    // Film opened last, handed back to the film list as its initial selection, so returning to the
    // list lands on that film.
    val lastOpenedVodId = remember { mutableStateOf<String?>(null) }
    val selectedSeason = remember { mutableStateOf<Int?>(null) }
    // Key of the episode played last, in the form season_episode. openSeries clears it when
    // another series is opened.
    val lastOpenedEpisodeKey = remember { mutableStateOf<String?>(null) }
    // Kept here rather than inside the line list destination, so the flag survives leaving and
    // re-entering that route and the connection attempt is made at most once per graph lifetime.
    val autoConnectAttempted = remember { mutableStateOf(false) }

    // Both collectors live as long as the graph. Each menu key press pops one back stack entry,
    // and each overview request pushes the start page.
    LaunchedEffect(Unit) { MenuKeyEvents.pressed.collect { navController.popBackStack() } }
    LaunchedEffect(Unit) { MenuKeyEvents.overviewRequested.collect { navController.navigate(Routes.MEDIA_TYPE) } }
    // A launcher target that arrives while the app is open goes through the start page.
    val launcherZiel = LauncherSprung.ziel.collectAsState()
    // Restarts for each new launcher target value. The State holder itself is passed in, so
    // popToMediaTypeIfNeeded reads whatever value is current when it runs.
    LaunchedEffect(launcherZiel.value) { popToMediaTypeIfNeeded(navController, launcherZiel) }

    // Akku-Sparen: App im Hintergrund oder Bildschirm aus an das ViewModel melden.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose removes the
    // old observer; without that it would stay registered after the graph leaves composition.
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
    // Screen power events call the same two view model methods as the ON_STOP and ON_START
    // observer above, independently of it.
    LaunchedEffect(Unit) { ScreenPowerEvents.screenOff.collect { viewModel.onScreenOff() } }
    LaunchedEffect(Unit) { ScreenPowerEvents.screenOn.collect { viewModel.onScreenOn() } }

    // Zurück-Taste auf dem Einstiegsbildschirm bestätigen, damit nie versehentlich beendet wird.
    val context = LocalContext.current
    // Null when the context is not an Activity; the exit dialog's Beenden button then does
    // nothing.
    val activity = context as? Activity
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    var showExitConfirm by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val isSearchFocused by SearchFocusTracker.isFocused.collectAsState()
    // The collector is started once and never sees later compositions. Search focus, current back
    // stack entry and the launcher entry are therefore passed as lambdas over the states, and
    // these lambdas read the live values at each back press rather than the values from the first
    // composition.
    LaunchedEffect(Unit) {
        BackKeyEvents.pressed.collect(
            BackPressCollector(
                focusManager, navController, activity,
                isSearchFocused = { isSearchFocused },
                currentBackStackEntry = { currentBackStackEntry },
                launcherEinstieg = { launcherEinstieg.value },
                clearLauncherEinstieg = { launcherEinstieg.value = null },
                showExitDialog = { showExitConfirm = true },
            )
        )
    }

    // Appears only after the back press collector calls showExitDialog. Beenden finishes the
    // activity; Abbrechen and dismissing just hide the dialog again.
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
    var offeneAntworten by remember { mutableStateOf<List<FeedbackApi.Antwort>>(emptyList()) }
    // Fetched once per composition of the graph. Answers that arrive later are not shown until the
    // graph is composed anew.
    LaunchedEffect(Unit) { offeneAntworten = FeedbackApi.antwortenHolen(context) }
    // Only the first open answer is shown. Confirming stores its time as seen and removes it from
    // the list, which lets the next answer appear. onDismissRequest is empty, so back and outside
    // taps leave the dialog open.
    offeneAntworten.firstOrNull()?.let { antwort ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TvKnopf(onClick = {
                    FeedbackIdentity.merkeGesehen(context, antwort.at)
                    offeneAntworten = offeneAntworten - antwort
                }) {
                    Text("Okay")
                }
            },
            title = { Text("Neue Antwort") },
            text = { Text(antwort.text) },
        )
    }

    // Non-null only while the state is Available and the notice has not been dismissed. Because
    // the dismissed flag is plain remembered state, the notice can appear again once the graph is
    // composed anew.
    val availableUpdate = (updateState as? UpdateUiState.Available)
        ?.takeUnless { updateNoticeDismissed }
    // All three exits set the dismissed flag. Herunterladen also opens the settings destination,
    // which receives the download and install callbacks.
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

    // Appears whenever withParentalCheck has stored a category name, regardless of which
    // destination is showing.
    pendingLockedCategory.value?.let { name ->
        ParentalPinDialog(
            categoryName = name,
            onConfirm = { pin ->
                scope.launch {
                    // On a correct PIN, the pending action is read first and all pending state is
                    // cleared so the dialog closes; only then does the action run and navigate. On
                    // a wrong PIN the pending entry stays and the error text is shown in the same
                    // dialog.
                    if (viewModel.checkParentalPin(pin)) {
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

    // Every destination below reads the row focus scale setting from LocalRowFocusScalePercent
    // instead of taking it as a parameter, and all of them recompose when the setting changes.
    CompositionLocalProvider(LocalRowFocusScalePercent provides rowFocusScalePercent) {
        // The line list is the start destination; it connects to the last line and opens the start page.
        NavHost(navController = navController, startDestination = Routes.LINES) {
            composable(Routes.LINES) {
                lineListEntry(viewModel, navController, autoConnectAttempted, currentLine)
            }
            // Saving adds the line, resets the login test state and pops the form, returning to
            // the entry it was opened from.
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
                // Lines received by the server entry screen are passed straight to
                // viewModel.addLines; this route itself never navigates away.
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
            // Each menu entry pushes its destination. The lock flag is passed so the menu can
            // reflect the current lock state.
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
            // Diagnostic destinations that need no shared state use composable lambdas held in
            // NavGraphFixedContent.
            composable(Routes.DIAG_PLAYBACK_ERRORS, content = NavGraphFixedContent.playbackErrorLogScreenContent)
            composable(Routes.DIAG_FREEZE_LOG, content = NavGraphFixedContent.freezeLogScreenContent)
            // Gemeldet wird über die Feedback-Seite, die die gespeicherten Abstürze mitschickt.
            composable(Routes.DIAG_CRASH_LOG) { CrashLogScreen(onMelden = { navController.navigate(Routes.DIAG_FEEDBACK) }) }
            composable(Routes.DIAG_KEYS, content = NavGraphFixedContent.keyDiagnosticsScreenContent)
            composable(Routes.DIAG_SPEICHER, content = NavGraphFixedContent.storageScreenContent)
            // vodListContent reads the view flags, category and search query that
            // categoryListContent wrote just before navigating here.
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
            // The player reads the hand-over states written right before navigating here, along
            // with the active extra lists and the player settings states.
            composable(Routes.PLAYER) {
                playerRouteContent(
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
            // Playing a recording replaces all player hand-over states with a one-item queue
            // through playRecording.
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

/**
 * Favourites overview destination: counts of the main, extra, film and series favourites of the
 * current line. Its edit callbacks first write editingExtraListIndex or mediaFavoritesType and
 * then navigate, because the editor destinations take the index or type from that shared state,
 * not from the route.
 */
@Composable
internal fun AnimatedContentScope.favoritesListsScreenContent(
    navController: NavHostController,
    viewModel: AppViewModel,
    currentLine: MutableState<Line?>,
    extraListNames: State<List<String>>,
    extraListEnabled: State<List<Boolean>>,
    editingExtraListIndex: MutableState<Int>,
    mediaFavoritesType: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry
) {
    val line = currentLine.value
    // Each favourites flow is remembered per line id. With no line it is a one-value flow of an
    // empty list, so every count shows 0.
    val favIds by remember(line?.id) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val extraFavIdsLists by remember(line?.id) {
        line?.let { viewModel.allExtraFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val filmFavIds by remember(line?.id) {
        line?.let { viewModel.vodFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val serienFavIds by remember(line?.id) {
        line?.let { viewModel.seriesFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // Navigation uses literal route strings, which must match the routes registered in
    // IptvNavGraph, or the destination is not found.
    val onEditMainFavorites = remember(navController) {
        { navController.navigate("favorites_edit") }
    }
    // The index is written before navigating, because the edit destination reads
    // editingExtraListIndex when it first composes.
    val onEditExtraList = remember(navController) {
        { index: Int ->
            editingExtraListIndex.value = index
            navController.navigate("extra_favorites_edit")
        }
    }
    val onRenameExtraList = remember(navController) {
        { index: Int ->
            editingExtraListIndex.value = index
            navController.navigate("extra_favorites_name")
        }
    }
    val onEditFilmFavorites = remember(navController) {
        {
            mediaFavoritesType.value = "vod"
            navController.navigate("media_favorites_edit")
        }
    }
    val onEditSerienFavorites = remember(navController) {
        {
            mediaFavoritesType.value = "series"
            navController.navigate("media_favorites_edit")
        }
    }
    // Loads the films (type 1) or series (type 2) of the current line when the screen reports the
    // chosen area. Other type values, or no line, do nothing. Remembered per line, so a line
    // change produces a new callback.
    val onRequestMediaFavoritesData = remember(line, viewModel) {
        { type: Int ->
            if (line != null) {
                // 1 = films (VOD), 2 = series
                when (type) {
                    1 -> viewModel.loadVodIfNeeded(line)
                    2 -> viewModel.loadSeriesListIfNeeded(line)
                }
            }
            Unit
        }
    }
    FavoritesListsScreen(
        mainFavoritesCount = favIds.size,
        extraListNames = extraListNames.value,
        extraListCounts = extraFavIdsLists.map { it.size },
        extraListEnabled = extraListEnabled.value,
        onOpenMainFavorites = onEditMainFavorites,
        onOpenExtraFavorites = onEditExtraList,
        onRenameExtraFavorites = onRenameExtraList,
        onToggleExtraListEnabled = remember(viewModel) {
            { index: Int, enabled: Boolean -> viewModel.setExtraFavoritesListEnabled(index, enabled) }
        },
        filmFavoritenAnzahl = filmFavIds.size,
        serienFavoritenAnzahl = serienFavIds.size,
        onSortFilmFavoriten = onEditFilmFavorites,
        onSortSerienFavoriten = onEditSerienFavorites,
        onBereichGewaehlt = onRequestMediaFavoritesData
    )
}

/**
 * Parental lock settings destination. Setting a PIN and dismissing the recovery code go straight
 * to the view model. Removing the lock launches removeParentalLockAndReport, which is handed the
 * callback to report its result.
 */
@Composable
internal fun AnimatedContentScope.parentalLockContent(
    viewModel: AppViewModel,
    scope: CoroutineScope,
    parentalLockActive: State<Boolean>,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry
) {
    val lastRecoveryCode by viewModel.lastRecoveryCode.collectAsState()
    // Launched in the graph's scope, so lock removal runs to its end even when the user leaves
    // this screen before the PIN check finishes.
    val onVerifyPin: (String, (Boolean) -> Unit) -> Unit = remember(scope, viewModel) {
        { pin: String, callback: (Boolean) -> Unit -> scope.launch { removeParentalLockAndReport(callback, viewModel, pin) }; Unit }
    }
    ParentalLockSettingsScreen(
        lockActive = parentalLockActive.value,
        recoveryCode = lastRecoveryCode,
        onSetPin = remember(viewModel) { { pin: String -> viewModel.setParentalPin(pin) } },
        onRemoveLock = onVerifyPin,
        onDismissRecoveryCode = remember(viewModel) { { viewModel.dismissRecoveryCode() } }
    )
}

/**
 * Rename destination for the extra list at editingExtraListIndex. The current name is prefilled;
 * for example, with names [A, B], index 1 prefills B and index 2 prefills an empty field.
 */
@Composable
internal fun AnimatedContentScope.favoritesListNameEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    extraListNames: State<List<String>>,
    editingExtraListIndex: MutableState<Int>,
    backStackEntry: NavBackStackEntry,
) {
    val names = extraListNamesValue(extraListNames)
    val index = editingExtraListIndexValue(editingExtraListIndex)
    // Name der bearbeiteten Zusatzliste oder leer, wenn der Index außerhalb liegt.
    val currentName = if (index >= 0 && index < names.size) names[index] else ""
    // The save callback looks up the index again at save time through saveFavoritesListName,
    // rather than reusing the value read during composition.
    val onSave = remember(viewModel, navController) {
        { newName: String -> saveFavoritesListName(viewModel, navController, editingExtraListIndex, newName) }
    }
    FavoritesListNameScreen(currentName, onSave)
}

/**
 * Stores the name under the index current at save time, then pops back to the previous
 * destination.
 */
private fun saveFavoritesListName(
    viewModel: AppViewModel,
    navController: NavHostController,
    editingExtraListIndex: MutableState<Int>,
    pendingName: String,
) {
    viewModel.setExtraFavoritesListName(editingExtraListIndexValue(editingExtraListIndex), pendingName)
    navController.popBackStack()
}

/**
 * Hands one recording file to the player as a single-item, non-live queue. The title comes from
 * AufnahmeListe.titelAusDatei and the folder is used as group title. There is no logo, and the
 * stream address comes from RecordingApi.abspielAdresse.
 */
internal fun playRecording(
    navController: NavHostController,
    playerChannels: MutableState<List<Channel>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    file: AufnahmeDatei,
) {
    setPlayerChannels(playerChannels, listOf(
        Channel(
            null,
            AufnahmeListe.titelAusDatei(file.name),
            null,
            file.folder,
            RecordingApi.abspielAdresse(file),
        ),
    ))
    // Start index 0 because the queue holds exactly one entry. Live, series and catch-up are all
    // reset, so nothing from an earlier playback carries over.
    setPlayerStartIndex(playerStartIndex, 0)
    setPlayerIsLive(playerIsLive, false)
    setPlayerSeriesId(playerSeriesId, null)
    // Eigener Inhaltsschlüssel je Datei (über den Pfad).
    setPlayerContentKeys(playerContentKeys, listOf("aufnahme_${file.path}"))
    setPlayerCatchUpProgram(playerCatchUpProgram, null)
    // Navigates only after all six hand-over states are set, because the player reads them when it
    // composes.
    navController.navigate("player")
}

/**
 * Group ordering destination for the selected tab. It lists only the groups that the saved
 * visibility filter lets through, sorts them alphabetically and then applies the saved order.
 * Example: groups News, Sport, News, Kids with filter {Sport, Kids} give Kids, Sport before
 * applyCategoryOrder; an empty filter lists all three distinct names.
 */
@Composable
internal fun AnimatedContentScope.categoryOrderEntry(
    viewModel: AppViewModel,
    currentLine: MutableState<Line?>,
    selectedTab: MutableState<MediaTab>,
    backStackEntry: NavBackStackEntry,
) {
    val line = currentLineValue(currentLine)
    val channelsState = viewModel.channelsState.collectAsState()
    val vodState = viewModel.vodState.collectAsState()
    val seriesState = viewModel.seriesState.collectAsState()
    // Gespeicherte Reihenfolge und Sichtbarkeitsfilter der Gruppen für Linie und Bereich.
    val orderFlow = remember(line?.id, selectedTabValue(selectedTab)) {
        if (line != null) viewModel.categoryOrderFor(line.id, selectedTab.value.storageKey) else flowOf(emptyList())
    }
    val orderedNames by orderFlow.collectAsState(initial = emptyList<String>())
    val rulesFlow = remember(line?.id, selectedTabValue(selectedTab)) {
        if (line != null) viewModel.categoryFilterFor(line.id, selectedTab.value.storageKey) else flowOf(emptySet<String>())
    }
    val rules by rulesFlow.collectAsState(initial = emptySet<String>())
    // Gruppentitel der geladenen Liste des gewählten Bereichs, ohne Duplikate.
    val groupTitles: List<String> = when (selectedTab.value) {
        // Only a Loaded state yields group titles. While loading or after an error the list is
        // empty, and the screen shows no groups.
        MediaTab.LIVE -> channelsValue(channelsState).let { if (it is ChannelsUiState.Loaded) it.channels.map { c -> c.groupTitle } else emptyList() }
        MediaTab.VOD -> vodValue(vodState).let { if (it is VodUiState.Loaded) it.items.map { i -> i.groupTitle } else emptyList() }
        MediaTab.SERIES -> seriesValue(seriesState).let { if (it is SeriesUiState.Loaded) it.items.map { s -> s.groupTitle } else emptyList() }
    }
    val allGroups = groupTitles.distinct()
    // Nur sichtbare Gruppen (leerer Filter bedeutet alle), alphabetisch sortiert.
    val visibleGroups = allGroups.filter { rules.isEmpty() || rules.contains(it) }.sorted()
    val categories = applyCategoryOrder(visibleGroups, orderedNames) { it }
    val title = when (selectedTab.value) {
        MediaTab.LIVE -> "Gruppen - Live-TV"
        MediaTab.VOD -> "Gruppen - Filme"
        MediaTab.SERIES -> "Gruppen - Serien"
    }
    // A move passes the list currently shown, so the view model moves the name relative to what
    // the user sees. Nothing is stored without a line.
    CategoryOrderScreen(title, categories) { name, up ->
        if (line != null) viewModel.moveCategory(line.id, selectedTab.value.storageKey, categories, name, up)
    }
}

private fun channelsValue(s: State<ChannelsUiState>): ChannelsUiState = s.value
private fun vodValue(s: State<VodUiState>): VodUiState = s.value
private fun seriesValue(s: State<SeriesUiState>): SeriesUiState = s.value

// Leser und Schreiber der Zustände, in der Form der übrigen Helfer dieser Datei.
private fun extraListNamesValue(s: State<List<String>>): List<String> = s.value
private fun editingExtraListIndexValue(s: MutableState<Int>): Int = s.value
private fun currentLineValue(s: MutableState<Line?>): Line? = s.value
private fun selectedTabValue(s: MutableState<MediaTab>): MediaTab = s.value
private fun <T> setPlayerChannels(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerStartIndex(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerIsLive(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerSeriesId(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerContentKeys(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerCatchUpProgram(s: MutableState<T>, v: T) { s.value = v }

// Composables of the navigation graph that edit the favourite lists.

@Composable
internal fun NavBackStackEntry.FavoritesEditEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    currentLine: MutableState<Line?>,
    editingExtraListIndex: MutableState<Int>,
    extraListNames: State<List<String>>,
    animatedScope: AnimatedContentScope,
) {
    // Editor for the extra favourites list at editingExtraListIndex, working over all loaded
    // channels. Until the channel state is Loaded, the editor gets an empty channel list.
    val line = currentLine.value
    val listIndex = editingExtraListIndex.value
    val channelsState = viewModel.channelsState.collectAsState().value
    // Keyed on line id and list index, so switching to another list subscribes to that list's
    // keys.
    val extraFavorites by remember(line?.id, listIndex) {
        line?.let { viewModel.extraFavoritesFor(it.id, listIndex) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val channels =
        (channelsState as? ChannelsUiState.Loaded)?.channels ?: emptyList()
    // Falls back to Liste when the index has no name, for example index 3 with only three names.
    val defaultName = extraListNames.value.getOrNull(listIndex) ?: "Liste"
    FavoritesEditScreen(
        channels = channels,
        favoriteKeys = extraFavorites,
        onSave = { updated ->
            line?.let { viewModel.reorderExtraFavorites(it.id, updated, listIndex) }
        },
        onBack = { navController.popBackStack() },
        title = "$defaultName bearbeiten",
    )
}

/**
 * Sorting editor for film or series favourites, chosen by mediaFavoritesType. Its entries are the
 * favourites found in the loaded film or series list; ids without a loaded item are left out of
 * the entries, while favoriteKeys still passes the full saved order.
 */
@Composable
internal fun NavBackStackEntry.MediaFavoritesEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    currentLine: MutableState<Line?>,
    mediaFavoritesType: MutableState<String>,
    animatedScope: AnimatedContentScope,
) {
    val line = currentLine.value
    val type = mediaFavoritesType.value
    val isSeries = type == "series"
    val favorites by remember(line?.id, isSeries) {
        line?.let {
            if (isSeries) viewModel.seriesFavoritesFor(it.id) else viewModel.vodFavoritesFor(it.id)
        } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val vodState = viewModel.vodState.collectAsState().value
    val seriesState = viewModel.seriesState.collectAsState().value
    // Favorisierte, geladene Einträge ermitteln.
    val eintraege = remember(favorites, vodState, seriesState, isSeries) {
        // The set gives constant-time membership tests. Entries keep the order of the loaded list,
        // not the favourites order, and are empty until the matching state is Loaded.
        val favSet = favorites.toSet()
        if (isSeries) {
            val items = (seriesState as? SeriesUiState.Loaded)?.items ?: emptyList()
            items.filter { it.seriesId in favSet }
                .map { SortierEintrag(it.seriesId, it.name, it.logoUrl) }
        } else {
            val items = (vodState as? VodUiState.Loaded)?.items ?: emptyList()
            items.filter { it.vodId in favSet }
                .map { SortierEintrag(it.vodId, it.name, it.logoUrl) }
        }
    }
    SortierEditor(
        eintraege = eintraege,
        favoriteKeys = favorites,
        onSave = { reorderMediaFavoritesAction(line, viewModel, isSeries, it) },
        onBack = { navController.popBackStack() },
        title = if (isSeries) "Serien-Favoriten sortieren" else "Film-Favoriten sortieren",
        wasVerschoben = if (isSeries) "Serie" else "Film",
        leerText = if (isSeries) "Noch keine Serien-Favoriten" else "Noch keine Film-Favoriten",
        nurBekannte = false,
    )
}

/**
 * Maps the series flag back to the storage type, "series" or "vod". Without a line nothing is
 * saved.
 */
private fun reorderMediaFavoritesAction(
    line: Line?,
    viewModel: AppViewModel,
    isSeries: Boolean,
    new: List<String>,
) {
    line?.let {
        viewModel.reorderMediaFavorites(it.id, new, if (isSeries) "series" else "vod")
    }
}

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
    // Every flow is remembered per line id. The filter and order flows are also keyed on the tab,
    // so a tab switch subscribes to that tab's storage key. With no line, each falls back to an
    // empty one-value flow.
    val favorites = remember(line?.id) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf<List<String>>(emptyList())
    }.collectAsState(initial = emptyList())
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
        line?.let { viewModel.categoryFilterFor(it.id, selectedTab.value.storageKey) }
            ?: flowOf<Set<String>>(emptySet())
    }.collectAsState(initial = emptySet())
    val categoryOrder = remember(line?.id, tab) {
        line?.let { viewModel.categoryOrderFor(it.id, selectedTab.value.storageKey) }
            ?: flowOf<List<String>>(emptyList())
    }.collectAsState(initial = emptyList())

    // Reloads the categories on entry, on a tab or line change, and when edit mode is switched
    // off. No reload runs while edit mode is on, and leaving edit mode triggers one.
    LaunchedEffect(tab, line, editMode.value) {
        if (line != null && !editMode.value) {
            viewModel.reloadCategories(line.id, selectedTab.value.storageKey)
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (selectedTab.value) {
            // Example: channels in groups B, A, A count to [(A, 2), (B, 1)] after sorting by name;
            // applyCategoryOrder then applies the saved order of this tab to those pairs.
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
                // Idle counts as loading as well as Loading, so the screen also treats the time
                // before the first fetch as loading.
                val categoriesLoading = channelsState.value.let {
                    it is ChannelsUiState.Loading || it is ChannelsUiState.Idle
                }
                val channelsError = (channelsState.value as? ChannelsUiState.Error)?.message
                // Favourites and extra lists bypass withParentalCheck; only a named category can
                // be held behind the PIN. An extra list is picked by its position among the shown
                // labels and translated through activeExtraIndices to its real index.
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
                            // Entering a category clears both favourites modes and the classic
                            // list flag, so the channel screen opens that category in guide form.
                            selectedCategory.value = name
                            showFavoritesOnly.value = false
                            // null means no extra favourites list is active.
                            activeExtraListIndex.value = null
                            showClassicChannelList.value = false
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
            // Film categories come from the loaded categoryCounts, sorted by name before the saved
            // order is applied. newestCount counts every loaded film whose addedAt lies inside the
            // window.
            MediaTab.VOD -> {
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
                val newestCount = (vodState.value as? VodUiState.Loaded)
                    ?.items
                    ?.count { isRecentlyAdded(it.addedAt) } ?: 0
                // Same pattern as the live tab, plus newest, recent and search entries. The phone
                // search handler also empties the query and sets the one-shot start flag before
                // navigating.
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
                            // Each handler sets its own view flag and clears the other three, so
                            // at most one of favourites, newest, recent and global search is
                            // active. A category selection clears all four, which makes the list
                            // filter by category.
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
            // Same flag handling as the film tab, but on the series flags, the series counts and
            // seriesHistory.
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
                            selectedCategory.value = name
                            showSeriesFavoritesOnly.value = false
                            showSeriesNewestOnly.value = false
                            showSeriesGlobalSearch.value = false
                            showSeriesRecentOnly.value = false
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
    // The lock flag and the restriction check are read at the moment of the tap. The old PIN error
    // is cleared first, so a new dialog opens without it.
    if (parentalLockActive.value && isRestrictedCategoryName(category)) {
        pinError.value = null
        // The action is stored as is and is run later by the PIN dialog's confirm handler in
        // IptvNavGraph, only after a correct PIN.
        pendingLockedAction.value = action
        pendingLockedCategory.value = category
    } else {
        action()
    }
}

/**
 * Live channel destination. It picks one of three modes (main favourites, one extra list, or a
 * plain category) and builds that mode's channel list. It then shows either the EPG guide or,
 * after the classic list toggle, ChannelListScreen. Starting playback fills the player hand-over
 * states as a live queue.
 */
@Composable
fun AnimatedContentScope.channelScreenContent(
    viewModel: AppViewModel,
    scope: CoroutineScope,
    navController: NavHostController,
    currentLine: MutableState<Line?>,
    activeExtraListIndex: MutableState<Int?>,
    selectedCategory: MutableState<String?>,
    showFavoritesOnly: MutableState<Boolean>,
    showClassicChannelList: MutableState<Boolean>,
    extraListNames: State<List<String>>,
    extraListEnabled: State<List<Boolean>>,
    playerChannels: MutableState<List<Channel>>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    channelBackStackEntry: NavBackStackEntry,
) {
    val line = currentLine.value
    val channelsState by viewModel.channelsState.collectAsState()
    val epgState by viewModel.epgState.collectAsState()
    val lineId = line?.id
    val favorites by remember(lineId) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // Externe Favoriten-Listen: die gerade aktive Liste und alle Listen zusammen.
    val activeListIndex = activeExtraListIndex.value
    // Subscribed only while an extra list is active; otherwise the list is empty.
    val extraFavorites by remember(lineId, activeListIndex) {
        if (line != null && activeListIndex != null) {
            viewModel.extraFavoritesFor(line.id, activeListIndex)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(initial = emptyList())
    val allExtraFavorites by remember(lineId) {
        line?.let { viewModel.allExtraFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())

    val category = selectedCategory.value
    val favoritesOnly = showFavoritesOnly.value
    val extraFavoritesOnly = activeListIndex != null
    // Nur in einer normalen Kategorie gibt es angeheftete Kanäle und eine gespeicherte
    // Reihenfolge.
    val inCategory = !favoritesOnly && !extraFavoritesOnly && category != null
    // Pins and saved order exist only inside a plain category; in both favourites modes these
    // flows stay empty.
    val pinnedChannels by remember(lineId, category, inCategory) {
        if (line != null && category != null && inCategory) {
            viewModel.pinnedChannelsFor(line.id, category)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(initial = emptyList())
    val channelOrder by remember(lineId, category, inCategory) {
        if (line != null && category != null && inCategory) {
            viewModel.channelOrderFor(line.id, category)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(initial = emptyList())

    // Empty until the channel state is Loaded, which makes every guide list empty as well.
    val loadedChannels = (channelsState as? ChannelsUiState.Loaded)?.channels ?: emptyList()
    // Example: favourites [k3, k9, k1] where k9 matches no loaded channel give the channels for k3
    // and k1, in that order. A key matching several channels takes the first of them.
    val guideChannels = when {
        // Reine Favoritenansicht: nur die gespeicherten Kanäle in Favoriten-Reihenfolge –
        // unabhängig davon, welche Kategorie zuletzt gewählt war.
        favoritesOnly ->
            favorites.mapNotNull { key -> loadedChannels.firstOrNull { it.favoriteKey == key } }
        // Eigene Liste: analog zur Haupt-Favoritenansicht, nur aus der jeweiligen Liste.
        extraFavoritesOnly ->
            extraFavorites.mapNotNull { key -> loadedChannels.firstOrNull { it.favoriteKey == key } }
        else -> {
            // Channels without a number sort after numbered ones. applyGroupOrder then applies the
            // saved order and pins on top, matched by favoriteKey.
            val base = loadedChannels
                .filter { it.groupTitle == category }
                .sortedWith(ChannelNumberComparator(nullsLast(naturalOrder())))
            applyGroupOrder(base, channelOrder, pinnedChannels) { it.favoriteKey }
        }
    }

    // Gesetzte Erinnerungen für den Erinnerungs-Toggle.
    val erinnerungen by viewModel.erinnerungen.collectAsState()

    // With none of the three modes active, for example with no category selected, the code falls
    // through to ChannelListScreen.
    if (inCategory || favoritesOnly || extraFavoritesOnly) {
        // Ohne klassische Senderliste wird der EPG-Guide gezeigt.
        if (!showClassicChannelList.value) {
            val epgEinzeln by viewModel.epgEinzelnAktiv.collectAsState()

            // Keyed on the filtered channel list and the toggle, so the EPG fetch restarts whenever the
            // visible guide rows change. When epgEinzeln is false or null, the fetch is stopped
            // rather than left running for a stale list.
            LaunchedEffect(guideChannels, epgEinzeln) {
                if (epgEinzeln == true) {
                    viewModel.aktualisiereGuideEpg(guideChannels)
                } else {
                    viewModel.stoppeGuideEpg()
                }
            }

            // The title is Favoriten, the active extra list's name (or Liste if it has none), or
            // the category, with empty text when there is no category.
            val title = when {
                favoritesOnly -> "Favoriten"
                activeListIndex != null -> extraListNames.value.getOrNull(activeListIndex) ?: "Liste"
                else -> category ?: ""
            }

            // The arguments are positional, so their order has to follow the guide screen's
            // parameter list exactly. The pin and channel order callbacks are null outside a plain
            // category.
            EpgGuideScreen(
                guideChannels,
                (epgState as? EpgUiState.Loaded)?.byChannel ?: emptyMap(),
                (epgState as? EpgUiState.Loaded)?.beschreibungen,
                favorites,
                extraListNames.value,
                extraListEnabled.value,
                allExtraFavorites,
                title,
                { index, channels, program ->
                    playerChannels.value = channels
                    // The guide plays the channel list live, with the chosen past program as
                    // catch-up when there is one. Series id and content keys are cleared so no
                    // earlier series state carries over.
                    playerSeriesId.value = null
                    playerContentKeys.value = emptyList()
                    playerStartIndex.value = index
                    playerIsLive.value = true
                    playerCatchUpProgram.value = program
                    navController.navigate("player")
                },
                { channel ->
                    if (line != null) {
                        viewModel.toggleFavorite(line.id, channel.favoriteKey)
                    }
                },
                { channel, listIndex ->
                    if (line != null) {
                        viewModel.toggleExtraFavorite(line.id, channel.favoriteKey, listIndex)
                    }
                },
                { showClassicChannelList.value = true },
                { BackKeyEvents.emit() },
                (epgState as? EpgUiState.Error)?.message,
                pinnedChannels,
                if (inCategory && line != null && category != null) {
                    { channel -> viewModel.togglePinnedChannel(line.id, category, channel.favoriteKey) }
                } else {
                    null
                },
                if (inCategory && line != null && category != null) {
                    { navController.navigate("channel_order") }
                } else {
                    null
                },
                { navController.navigate("menu") { launchSingleTop = true } },
                favoritesOnly || extraFavoritesOnly,
                epgState is EpgUiState.Loading || epgState is EpgUiState.Idle,
                { channel, program, rueckmeldung -> launchRecordingAndReport(scope, channel, program, rueckmeldung) },
                erinnerungen,
                viewModel::erinnerungUmschalten,
            )
            // Ends the function here, so ChannelListScreen below is not composed as well while the
            // guide is shown.
            return@channelScreenContent
        }
    }

    // Hier den vollen Senderzustand übergeben, nicht guideChannels; gefiltert wird über
    // das Prädikat.
    ChannelListScreen(
        channelsState,
        (epgState as? EpgUiState.Loaded)?.byChannel ?: emptyMap(),
        (epgState as? EpgUiState.Loaded)?.beschreibungen,
        favorites,
        { channel ->
            when {
                // Mirrors the mode choice above: main favourites first, then the active extra
                // list, then the group title.
                favoritesOnly -> channel.favoriteKey in favorites
                extraFavoritesOnly -> channel.favoriteKey in extraFavorites
                else -> channel.groupTitle == category
            }
        },
        favoritesOnly,
        extraFavoritesOnly,
        extraFavorites,
        extraListNames.value,
        extraListEnabled.value,
        allExtraFavorites,
        pinnedChannels,
        channelOrder,
        if (line != null && category != null && inCategory) {
            { channel -> viewModel.togglePinnedChannel(line.id, category, channel.favoriteKey) }
        } else {
            null
        },
        when {
            // The empty-list text names the active extra list, falling back to dieser Liste when
            // the index has no name.
            favoritesOnly -> "Noch keine Favoriten – Stern bei einem Kanal antippen"
            activeListIndex != null -> {
                val names = extraListNames.value
                val listName = names.getOrNull(activeListIndex) ?: "dieser Liste"
                "Noch keine Kanäle in \"$listName\" – in einer Gruppe über die Menü-Taste " +
                    "oder den Favoriten-Wählmodus hinzufügen"
            }
            else -> "Keine Kanäle in dieser Kategorie"
        },
        { index, channels ->
            playerChannels.value = channels
            // Same live hand-over as the guide, except that the catch-up program is always null.
            playerSeriesId.value = null
            playerContentKeys.value = emptyList()
            playerStartIndex.value = index
            playerIsLive.value = true
            playerCatchUpProgram.value = null
            navController.navigate("player")
        },
        { channel ->
            if (line != null) {
                viewModel.toggleFavorite(line.id, channel.favoriteKey)
            }
        },
        { channel, listIndex ->
            if (line != null) {
                viewModel.toggleExtraFavorite(line.id, channel.favoriteKey, listIndex)
            }
        },
        { BackKeyEvents.emit() },
        { showFavoritesOnly.value = true },
    )
}

private fun readChannelsUiState(state: State<ChannelsUiState>) = state.value
private fun readEpgUiState(state: State<EpgUiState>) = state.value
private fun readFavorites(state: State<List<String>>) = state.value
private fun readExtraFavorites(state: State<List<String>>) = state.value
private fun readAllExtraFavorites(state: State<List<List<String>>>) = state.value
private fun readPinnedChannels(state: State<List<String>>) = state.value
private fun readGroupOrder(state: State<List<String>>) = state.value
private fun readReminderSet(state: State<Set<String>>) = state.value
internal fun readEpgSingleFlag(state: State<Boolean>) = state.value

private fun openPlayerFromList(
    navController: NavHostController,
    playerChannels: MutableState<List<Channel>>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    index: Int,
    list: List<Channel>,
    catchUp: EpgProgram?,
) {
    playerChannels.value = list
    playerSeriesId.value = null
    playerContentKeys.value = emptyList()
    playerStartIndex.value = index
    playerIsLive.value = true
    playerCatchUpProgram.value = catchUp
    navController.navigate("player")
}

/**
 * Starts startRecordingAndReport in the given scope and returns immediately. The channel screen
 * passes the graph's scope, so the recording request continues after the screen is left.
 */
internal fun launchRecordingAndReport(
    scope: CoroutineScope,
    channel: Channel,
    program: EpgProgram,
    rueckmeldung: (String) -> Unit,
) {
    scope.launch { startRecordingAndReport(rueckmeldung, channel, program) }
}

private fun togglePinnedFromChannel(viewModel: AppViewModel, line: Line, category: String, channel: Channel) {
    viewModel.togglePinnedChannel(line.id, category, channel.favoriteKey)
}

// Favorites and extra favorites take precedence over the group filter.
private fun matchesChannelFilter(
    favoritesOnly: Boolean,
    extraFavoritesOnly: Boolean,
    category: String,
    favorites: State<List<String>>,
    extraFavorites: State<List<String>>,
    channel: Channel,
): Boolean = when {
    favoritesOnly -> channel.favoriteKey in readFavorites(favorites)
    extraFavoritesOnly -> channel.favoriteKey in readExtraFavorites(extraFavorites)
    else -> channel.groupTitle == category
}

private fun togglePinnedFromFilter(viewModel: AppViewModel, line: Line, category: String, channel: Channel) {
    viewModel.togglePinnedChannel(line.id, category, channel.favoriteKey)
}

private fun openPlayerFromChannels(
    navController: NavHostController,
    playerChannels: MutableState<List<Channel>>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    index: Int,
    channels: List<Channel>,
) {
    playerChannels.value = channels
    playerSeriesId.value = null
    playerContentKeys.value = emptyList()
    playerStartIndex.value = index
    playerIsLive.value = true
    playerCatchUpProgram.value = null
    navController.navigate("player")
}

/**
 * VOD film list — tap opens player.
 */
@Composable
internal fun vodListContent(
    viewModel: AppViewModel,
    vodHistory: State<List<String>>,
    navController: NavHostController,
    vodHandySucheStart: MutableState<Boolean>,
    selectedCategory: MutableState<String?>,
    currentLine: MutableState<Line?>,
    showVodFavoritesOnly: MutableState<Boolean>,
    showVodNewestOnly: MutableState<Boolean>,
    showVodRecentOnly: MutableState<Boolean>,
    showVodGlobalSearch: MutableState<Boolean>,
    lastOpenedVodId: MutableState<String?>,
    watchedKeys: State<Set<String>>,
    savedVodSortMode: State<String?>,
    vodSearchQuery: MutableState<String>,
    playerChannels: MutableState<List<Channel>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Reset the one-shot Handy-Suche start flag once this screen has consumed it.
    LaunchedEffect(Unit) {
        // The screen still receives true on its first composition, because the effect runs only
        // after that composition has read the flag.
        vodHandySucheStart.value = false
    }

    val state by viewModel.vodState.collectAsState()
    val category = selectedCategory.value
    val line = currentLine.value
    val vodFavoritesOnly = showVodFavoritesOnly.value
    val vodNewestOnly = showVodNewestOnly.value
    val vodRecentOnly = showVodRecentOnly.value
    val vodGlobalSearch = showVodGlobalSearch.value
    // The category filter is the one stored under "vod"; an empty set means no restriction.
    val vodFavorites by remember(line?.id) {
        line?.let { viewModel.vodFavoritesFor(it.id) } ?: flowOf(emptyList<String>())
    }.collectAsState(initial = emptyList())
    val vodCategoryFilter by remember(line?.id) {
        line?.let { viewModel.categoryFilterFor(it.id, "vod") }
            ?: flowOf(emptySet<String>())
    }.collectAsState(initial = emptySet<String>())

    // Non-XXX movies, restricted to the chosen VOD categories when a category filter is set.
    fun isVisibleForAggregatedView(item: VodItem): Boolean {
        // Any group title containing xxx, in any letter case, is never shown here. With filter
        // {Action}, an Action film passes and a Drama film does not; with an empty filter both
        // pass.
        val isXxx = item.groupTitle.contains("xxx", ignoreCase = true)
        val isVisible = vodCategoryFilter.isEmpty() || item.groupTitle in vodCategoryFilter
        return !isXxx && isVisible
    }

    // The newest view always passes Newest. Otherwise the saved string is parsed with valueOf:
    // null, or a string that is no SortMode name, makes runCatching yield null, and NameAsc is
    // used.
    val lastOpenedSeed: String? = lastOpenedVodId.value
    // The newest view always sorts by newest; otherwise the persisted sort mode applies.
    val sortMode = if (vodNewestOnly) SortMode.Newest
    else savedVodSortMode.value?.let { runCatching { SortMode.valueOf(it) }.getOrNull() }
        ?: SortMode.NameAsc
    // For the recent and favourites views the list gets an explicit id order. Only the recent view
    // gets remove and clear callbacks, and other views get null. Sort changes made in the newest
    // view are not stored.
    MovieListScreen(
        state,
        { vod: VodItem ->
            when {
                // Priority: favorites > newest > recently viewed > global search > category.
                vodFavoritesOnly -> vodFavorites.contains(vod.vodId)
                // Newest also requires a German category name and the recency window, on top of
                // the aggregated visibility rules.
                vodNewestOnly -> {
                    isVisibleForAggregatedView(vod) &&
                        isGermanCategoryName(vod.groupTitle) &&
                        isRecentlyAdded(vod.addedAt)
                }
                vodRecentOnly -> vodHistory.value.contains(vod.vodId)
                vodGlobalSearch -> isVisibleForAggregatedView(vod)
                else -> vod.groupTitle == category
            }
        },
        line,
        vodFavorites,
        { vod: VodItem -> line?.let { viewModel.toggleVodFavorite(it.id, vod.vodId) } },
        watchedKeys.value,
        if (vodRecentOnly) vodHistory.value else if (vodFavoritesOnly) vodFavorites else null,
        if (vodRecentOnly) { movie: VodItem -> viewModel.removeFromHistory("vod", movie.vodId) } else null,
        if (vodRecentOnly) { { viewModel.clearHistory("vod") } } else null,
        lastOpenedSeed,
        sortMode,
        { mode: SortMode ->
            if (!vodNewestOnly) viewModel.setSortMode("vod", mode.name)
        },
        if (vodGlobalSearch) vodSearchQuery.value else "",
        vodHandySucheStart.value,
        vodGlobalSearch,
        { vod: VodItem ->
            viewModel.recordWatched("vod", vod.vodId)
            // Records the film as watched and remembers its id before building the single-item
            // queue.
            lastOpenedVodId.value = vod.vodId
            // Without a line, the stream URL is an empty string.
            val url = line?.let { XtreamUrls.vodStreamUrl(it, vod.vodId, vod.extension) }.orEmpty()
            playerChannels.value = listOf(
                Channel(null, vod.name, vod.logoUrl, vod.groupTitle, url)
            )
            playerStartIndex.value = 0
            playerIsLive.value = false
            playerSeriesId.value = null
            // One content key for the one queued film, built by WatchedRepository.movieKey.
            playerContentKeys.value = listOf(WatchedRepository.movieKey(vod.vodId))
            playerCatchUpProgram.value = null
            navController.navigate("player")
        }
    )
}

// Content of the series list destination: its filter state, its sorting and the actions taken
// on a series.
@Composable
internal fun seriesListContent(
    viewModel: AppViewModel,
    seriesHistory: State<List<String>>,
    startedSeriesIds: Set<String>,
    navController: NavHostController,
    seriesHandySucheStart: MutableState<Boolean>,
    selectedCategory: MutableState<String?>,
    currentLine: MutableState<Line?>,
    showSeriesFavoritesOnly: MutableState<Boolean>,
    showSeriesNewestOnly: MutableState<Boolean>,
    showSeriesRecentOnly: MutableState<Boolean>,
    showSeriesGlobalSearch: MutableState<Boolean>,
    selectedSeries: MutableState<SeriesItem?>,
    savedSeriesSortMode: State<String?>,
    seriesSearchQuery: MutableState<String>,
    selectedSeason: MutableState<Int?>,
    lastOpenedEpisodeKey: MutableState<String?>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Same one-shot reset as in vodListContent: the first composition still reads true and passes
    // it to the screen.
    LaunchedEffect(Unit) { seriesHandySucheStart.value = false }
    val state: SeriesUiState by viewModel.seriesState.collectAsState()
    val category = selectedCategory.value
    val line = currentLine.value
    val seriesFavoritesOnly = showSeriesFavoritesOnly.value
    val seriesNewestOnly = showSeriesNewestOnly.value
    val seriesRecentOnly = showSeriesRecentOnly.value
    val seriesGlobalSearch = showSeriesGlobalSearch.value
    // The State holder itself is kept as well, because matchesSeriesFilter reads it at call time.
    val seriesFavoritesState =
        remember(line?.id) {
                line?.let { viewModel.seriesFavoritesFor(it.id) }
                    ?: flowOf(emptyList<String>())
            }
            .collectAsState(initial = emptyList())
    val seriesFavorites by seriesFavoritesState
    // selected categories for this line (empty ⇒ all visible); only applies to the aggregated
    // views (newest, global search), not to favorites, history or a single category
    val seriesCategoryFilter =
        remember(line?.id) {
                line?.let { viewModel.categoryFilterFor(it.id, "series") }
                    ?: flowOf(emptySet<String>())
            }
            .collectAsState(initial = emptySet())
    // The recent view uses the history order, and the favourites view uses the favourites order.
    // null lets the screen sort by the chosen sort mode.
    val seriesShown: List<String>? =
        when {
            seriesRecentOnly -> seriesHistory.value
            seriesFavoritesOnly -> seriesFavorites
            else -> null
        }
    // The remove and clear callbacks are only offered in the recent view and are remembered per
    // view model.
    val removeSeriesFromHistory: ((SeriesItem) -> Unit)? =
        if (seriesRecentOnly)
            remember(viewModel) {
                { series: SeriesItem -> viewModel.removeFromHistory("series", series.seriesId) }
            }
        else null
    val clearSeriesHistory: (() -> Unit)? =
        if (seriesRecentOnly) remember(viewModel) { { viewModel.clearHistory("series") } }
        else null
    val selectedSeriesId = selectedSeries.value?.seriesId
    val savedSortMode =
        if (seriesNewestOnly) SortMode.Newest
        else
            savedSeriesSortMode.value?.let { runCatching { SortMode.valueOf(it) }.getOrNull() }
                ?: SortMode.NameAsc
    val seriesSearchQueryForFilter =
        if (seriesGlobalSearch) seriesSearchQuery.value else ""
    // Remembered on the mode flags, the category and the State holders. The lambda reads
    // favourites, filter and history through .value at each call, so changes to their contents
    // reach it without building a new lambda.
    val filter =
        remember(
                seriesFavoritesOnly,
                seriesFavoritesState,
                seriesNewestOnly,
                seriesCategoryFilter,
                seriesRecentOnly,
                seriesHistory,
                seriesGlobalSearch,
                category,
            ) {
                { item: SeriesItem ->
                    matchesSeriesFilter(
                        seriesFavoritesOnly,
                        seriesNewestOnly,
                        seriesRecentOnly,
                        seriesGlobalSearch,
                        category,
                        seriesFavoritesState,
                        seriesCategoryFilter,
                        seriesHistory,
                        item,
                    )
                }
            }
    val toggleFavorite =
        remember(line, viewModel) {
            { item: SeriesItem ->
                line?.let { viewModel.toggleSeriesFavorite(it.id, item.seriesId) }
                Unit
            }
        }
    // Keyed on seriesNewestOnly so the callback sees the current mode. The newest view never
    // stores a sort mode, because it always shows Newest.
    val setSeriesSortMode =
        remember(seriesNewestOnly, viewModel) {
            { mode: SortMode ->
                if (!seriesNewestOnly) viewModel.setSortMode("series", mode.name)
                Unit
            }
        }
    // openSeries receives the MutableState holders, so it reads and writes their current values
    // even though this callback is only rebuilt when viewModel or navController change.
    val onOpenSeries =
        remember(viewModel, navController) {
            { item: SeriesItem ->
                openSeries(
                    viewModel,
                    navController,
                    selectedSeries,
                    selectedSeason,
                    lastOpenedEpisodeKey,
                    currentLine,
                    item,
                )
            }
        }
    SeriesListScreen(
        state = state,
        filter = filter,
        line = line,
        favorites = seriesFavorites,
        onToggleFavorite = toggleFavorite,
        startedSeriesIds = startedSeriesIds,
        explicitOrder = seriesShown,
        onRemoveFromRecent = removeSeriesFromHistory,
        onClearRecent = clearSeriesHistory,
        lastSelectedId = selectedSeriesId,
        initialSortMode = savedSortMode,
        onSortModeChanged = setSeriesSortMode,
        initialSearchQuery = seriesSearchQueryForFilter,
        handySucheBeimStart = seriesHandySucheStart.value,
        nurMitSuchbegriff = seriesGlobalSearch,
        onSeriesSelected = onOpenSeries,
    )
}

// an item belongs to the aggregated "all" lists only when its category is enabled
// (empty set ⇒ no restriction) and it is not an adult ("xxx") category
private fun isVisibleForAggregatedView(
    seriesCategoryFilter: State<Set<String>>,
    item: SeriesItem,
) =
    !item.groupTitle.contains("xxx", ignoreCase = true) &&
        (seriesCategoryFilter.value.isEmpty() || item.groupTitle in seriesCategoryFilter.value)

/**
 * Same priority as the film list: favourites, then newest, recently viewed, global search, and
 * finally the selected category. Only the first true flag decides; for example, with favourites
 * and recent both set, only favourites membership counts.
 */
private fun matchesSeriesFilter(
    seriesFavoritesOnly: Boolean,
    seriesNewestOnly: Boolean,
    seriesRecentOnly: Boolean,
    seriesGlobalSearch: Boolean,
    category: String?,
    seriesFavorites: State<List<String>>,
    seriesCategoryFilter: State<Set<String>>,
    seriesHistory: State<List<String>>,
    item: SeriesItem,
): Boolean =
    when {
        seriesFavoritesOnly -> item.seriesId in seriesFavorites.value
        seriesNewestOnly ->
            isVisibleForAggregatedView(seriesCategoryFilter, item) &&
                isGermanCategoryName(item.groupTitle) &&
                isRecentlyAdded(item.addedAt)
        seriesRecentOnly -> item.seriesId in seriesHistory.value
        seriesGlobalSearch -> isVisibleForAggregatedView(seriesCategoryFilter, item)
        else -> item.groupTitle == category
    }

/**
 * Calls recordWatched with "series", stores the item and starts the detail load when a line
 * exists, then navigates to the detail route. The navigation happens even without a line.
 */
private fun openSeries(
    viewModel: AppViewModel,
    navController: NavHostController,
    selectedSeries: MutableState<SeriesItem?>,
    selectedSeason: MutableState<Int?>,
    lastOpenedEpisodeKey: MutableState<String?>,
    currentLine: MutableState<Line?>,
    item: SeriesItem,
) {
    // Season and last episode are reset only when a different series is opened. Reopening the same
    // series keeps the chosen season and the highlighted episode.
    viewModel.recordWatched("series", item.seriesId)
    if (item.seriesId != selectedSeries.value?.seriesId) {
        selectedSeason.value = null
        lastOpenedEpisodeKey.value = null
    }
    selectedSeries.value = item
    currentLine.value?.let { viewModel.loadSeriesDetail(it, item.seriesId) }
    navController.navigate("series_detail")
}

/** Nav route of the player screen. */
private const val PLAYER_ROUTE = "player"

/** Series detail destination: shows the selected series and starts playback of its episodes. */
@Composable
internal fun AnimatedContentScope.SeriesDetailRoute(
    viewModel: AppViewModel,
    navController: NavHostController,
    selectedSeriesState: MutableState<SeriesItem?>,
    currentLineState: MutableState<Line?>,
    selectedSeasonState: MutableState<Int?>,
    lastOpenedEpisodeKeyState: MutableState<String?>,
    watchedKeysState: State<Set<String>>,
    playerChannelsState: MutableState<List<Channel>>,
    playerStartIndexState: MutableState<Int>,
    playerIsLiveState: MutableState<Boolean>,
    playerSeriesIdState: MutableState<String?>,
    playerContentKeysState: MutableState<List<String>>,
    playerCatchUpProgramState: MutableState<EpgProgram?>,
    backStackEntry: NavBackStackEntry,
) {
    val detailState = viewModel.seriesDetailState.collectAsState()
    val series = selectedSeriesState.value
    val line = currentLineState.value
    val seriesFavoritesFlow = remember(line?.id) {
        line?.let { viewModel.seriesFavoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val seriesFavorites = seriesFavoritesFlow.collectAsState(emptyList())
    val episodeFavoritesFlow = remember(line?.id) {
        line?.let { viewModel.episodeFavoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val episodeFavorites = episodeFavoritesFlow.collectAsState(emptyList())
    // Keyed on series id, so opening another series starts from null rather than showing the
    // previous series' detail.
    val seriesDetailState = remember(series?.seriesId) { mutableStateOf<VodDetail?>(null) }
    // Runs again whenever the series id or the line changes, and only when both are present.
    LaunchedEffect(series?.seriesId, line) {
        if (line != null && series != null) {
            loadSeriesDetail(line, series, seriesDetailState)
        }
    }
    // With no selected series, the title is empty and the favourite check tests a null id, which
    // no list of ids contains.
    SeriesDetailScreen(
        detailStateValue(detailState),
        { episode ->
            onEpisodeSelected(
                series,
                navController,
                lastOpenedEpisodeKeyState,
                detailState,
                playerChannelsState,
                playerStartIndexState,
                playerIsLiveState,
                playerSeriesIdState,
                playerContentKeysState,
                playerCatchUpProgramState,
                episode,
            )
        },
        series?.name.orEmpty(),
        series?.seriesId in seriesFavoritesValue(seriesFavorites),
        {
            if (line != null && series != null) {
                viewModel.toggleSeriesFavorite(line.id, series.seriesId)
            }
        },
        episodeFavoritesValue(episodeFavorites),
        { episode: SeriesEpisode ->
            if (line != null && series != null) {
                viewModel.toggleEpisodeFavorite(
                    line.id,
                    episodeFavoriteKey(series.seriesId, episode.season, episode.episodeNumber),
                )
            }
        },
        { episode: SeriesEpisode ->
            episodeFavoriteKey(series?.seriesId.orEmpty(), episode.season, episode.episodeNumber)
        },
        seriesDetailValue(seriesDetailState),
        selectedSeasonState.value,
        { season: Int -> selectedSeasonState.value = season },
        lastOpenedEpisodeKeyState.value,
        watchedKeysState.value,
        { episode: SeriesEpisode ->
            WatchedRepository.episodeKey(series?.seriesId.orEmpty(), episode.season, episode.episodeNumber)
        },
    )
}

private fun detailStateValue(
    detailState: androidx.compose.runtime.State<SeriesDetailUiState>,
): SeriesDetailUiState = detailState.value

private fun seriesFavoritesValue(
    seriesFavorites: androidx.compose.runtime.State<List<String>>,
): List<String> = seriesFavorites.value

private fun episodeFavoritesValue(
    episodeFavorites: androidx.compose.runtime.State<List<String>>,
): List<String> = episodeFavorites.value

private fun seriesDetailValue(seriesDetailState: MutableState<VodDetail?>): VodDetail? =
    seriesDetailState.value

private fun setSeriesDetail(seriesDetailState: MutableState<VodDetail?>, detail: VodDetail?) {
    seriesDetailState.value = detail
}

private fun onEpisodeSelected(
    series: SeriesItem?,
    navController: NavHostController,
    lastOpenedEpisodeKeyState: MutableState<String?>,
    detailState: androidx.compose.runtime.State<SeriesDetailUiState>,
    playerChannelsState: MutableState<List<Channel>>,
    playerStartIndexState: MutableState<Int>,
    playerIsLiveState: MutableState<Boolean>,
    playerSeriesIdState: MutableState<String?>,
    playerContentKeysState: MutableState<List<String>>,
    playerCatchUpProgramState: MutableState<EpgProgram?>,
    episode: SeriesEpisode,
) {
    // Stored as season_episode, for example season 2 episode 5 gives 2_5. This differs from the
    // watched key built by WatchedRepository.episodeKey.
    lastOpenedEpisodeKeyState.value = "${episode.season}_${episode.episodeNumber}"
    // Build the in-series queue from the already-loaded episode list.
    val allEpisodes = (detailStateValue(detailState) as? SeriesDetailUiState.Loaded)
        ?.episodes
        .orEmpty()
        .ifEmpty { listOf(episode) }
    // Example: episodes S1E1, S1E2 and S2E1 of a series named Show become three queue entries, the
    // last named Show – S2E1, each with the series logo and an empty group title.
    val queue = allEpisodes.map { ep ->
        Channel(
            null,
            name = "${series?.name.orEmpty()} – S${ep.season}E${ep.episodeNumber}",
            logoUrl = series?.logoUrl,
            groupTitle = "",
            streamUrl = ep.streamUrl,
        )
    }
    playerChannelsState.value = queue
    // Picking S2E1 from that example gives index 2. If the episode is not in the list,
    // indexOfFirst returns −1, which coerceAtLeast turns into 0.
    playerStartIndexState.value = allEpisodes.indexOfFirst {
        it.season == episode.season && it.episodeNumber == episode.episodeNumber
    }.coerceAtLeast(0)
    playerIsLiveState.value = false
    playerSeriesIdState.value = series?.seriesId
    // One watched key per queued episode, in queue order, so the player can match keys to queue
    // positions.
    playerContentKeysState.value = allEpisodes.map { ep ->
        WatchedRepository.episodeKey(series?.seriesId.orEmpty(), ep.season, ep.episodeNumber)
    }
    playerCatchUpProgramState.value = null
    // Navigates only after every hand-over state is set, as the player reads them when it
    // composes.
    navController.navigate(PLAYER_ROUTE)
}

private fun epgStateOf(state: State<EpgUiState>) = state.value

private fun extraFavoritesListsOf(state: State<List<List<String>>>) = state.value

private fun favoritesOf(state: State<List<String>>) = state.value

private fun epgEinzelnOf(state: State<Boolean>) = state.value

/**
 * Line, channel and context are handed unchanged to rememberLastSender. The function returns
 * before the coroutine has stored anything, so the new last sender is only in place once that
 * coroutine completes.
 */
internal fun onChannelSelected(
    currentLine: Line?,
    isLive: Boolean,
    scope: CoroutineScope,
    context: Context,
    ch: Channel,
) {
    // The channel is remembered as the last one only when a line is selected and the view is live;
    // otherwise the selection has no effect here.
    if (currentLine != null && isLive) {
        // rememberLastSender is suspending, so it runs in the caller's scope and is cancelled with
        // it.
        scope.launch {
            rememberLastSender(
                context,
                currentLine,
                ch,
            )
        }
    }
}
