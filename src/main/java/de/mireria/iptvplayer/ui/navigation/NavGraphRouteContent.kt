/*
 * Supplies the Compose content for several navigation destinations (the line list, channel
 * ordering, player and zap-time settings, favorites editing, the start menu and the player) plus
 * small helpers that set filter flags and then navigate. State that must outlive a single
 * destination, such as the current line, the selected tab and the live, VOD and series filter
 * flags, arrives as MutableState holders from the caller and is read or written through thin
 * accessor functions, while data comes from AppViewModel flows collected with collectAsState.
 * Control runs from the line list, which connects to a line and opens "media_type", to the start
 * menu, which enters browsing and opens "browse". Every category or filter opener writes its flags
 * before calling navigate, so the target route reads the new values on its first composition. The
 * start menu shows ConnectingBackgroundScreen instead of its picker while sprungLaeuft is set or a
 * launcherZiel is pending.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.LineStand
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.EpgUiState
import de.mireria.iptvplayer.ui.LineConnectUiState
import de.mireria.iptvplayer.ui.LineSyncUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.UpdateUiState
import de.mireria.iptvplayer.ui.VodUiState
import de.mireria.iptvplayer.ui.screens.ChannelOrderScreen
import de.mireria.iptvplayer.ui.screens.ConnectingBackgroundScreen
import de.mireria.iptvplayer.ui.screens.FavoritesEditScreen
import de.mireria.iptvplayer.ui.screens.LineListScreen
import de.mireria.iptvplayer.ui.screens.MediaTypePickerScreen
import de.mireria.iptvplayer.ui.screens.PlayerScreen
import de.mireria.iptvplayer.ui.screens.PlayerSettingsScreen
import de.mireria.iptvplayer.ui.screens.ZapTimeScreen
import de.mireria.iptvplayer.util.BackKeyEvents
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf

/**
 * Reads the launcherZiel held by the State. It is called during composition in StartseiteInhalt,
 * both as a LaunchedEffect key and in the menu visibility check, so a change of the collected
 * value recomposes that content and restarts the effect.
 */
internal val State<LauncherSprung.Ziel?>.launcherZiel: LauncherSprung.Ziel?
    get() = value

/**
 * Shows the saved lines and drives auto-connect on a fresh start. It collects lines, sync state,
 * last line id and connect state from the view model and starts a sync on entry. It then connects
 * either to the stored last line or to the line chosen by autoConnectFirstLine once the sync has
 * ended. autoConnectAttempted and currentLine are owned by the caller, so their values persist
 * when this route leaves and re-enters composition.
 */
@Composable
internal fun lineListEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    autoConnectAttempted: MutableState<Boolean>,
    currentLine: MutableState<Line?>,
) {
    // Each collected State is read through the private getters further down (zeilen,
    // synchronisationsStatus, letzteZeilenId, verbindungsStatus), and a read during composition
    // subscribes this function to later changes.
    val linesState = viewModel.lines.collectAsState()
    val syncState = viewModel.lineSyncState.collectAsState()
    val lastLineIdState = viewModel.lastLineId.collectAsState()
    val connectState = viewModel.lineConnectState.collectAsState()
    // Local to this composition. It is handed to resetDeniedLineConnect on every connect state
    // change and cleared when the user picks a line; while it is true, the list is shown even on a
    // fresh start.
    val autoConnectDenied = remember { mutableStateOf(false) }

    // Captured once by remember from the shared flag. On the first ever entry the flag is false,
    // so this is true and stays true even after auto-connect sets the flag. On a later return to
    // this route the flag is already true, so this is false and the list appears at once.
    val isFreshAppStart = remember { !autoConnectAttempted.value }

    // Runs once per entry into composition; auto-connect waits for the stored last line or the sync.
    LaunchedEffect(Unit) {
        // The sync result reaches this screen only through lineSyncState, which feeds
        // syncAttempted below; nothing here waits for the call to finish.
        viewModel.syncLinesFromServer()
    }

    // Both values are keys of the next effect, so each new line list or new last line id cancels
    // and restarts it.
    val lines = linesState.zeilen
    val lastLineId = lastLineIdState.letzteZeilenId
    // Worked case: lastLineId "a" arrives while lines is still empty, find returns null, the flag
    // stays false and nothing happens. When lines [a, b] arrive, the effect restarts, finds "a",
    // sets the flag and connects to it.
    LaunchedEffect(lines, lastLineId) {
        // Auto-connect runs at most once across the shared flag, and only when a last line id
        // exists; the flag is set once the line is found, since the id often arrives before the
        // lines do. Without it, the first line is taken after the sync (below).
        if (!autoConnectAttempted.value && !lastLineId.isNullOrEmpty()) {
            // Matches on exact id equality; if several lines share the id, find returns the first
            // one in list order.
            val found = lines.find { it.id == lastLineId }
            if (found != null) {
                // The flag is set before connecting, so a restart of this effect or a later run of
                // the sync effect (which receives the same flag) sees the attempt as already made.
                autoConnectAttempted.value = true
                // currentLine is written before the connect call because StartseiteInhalt reads it
                // after navigation, both to call viewModel.connect and to show the line name.
                currentLine.value = found
                // The navigate call sits in the callback handed to connectToLine, so this screen
                // leaves for "media_type" only when the view model invokes that callback, not when
                // the effect runs.
                viewModel.connectToLine(found) {
                    navController.navigate("media_type")
                }
            }
        }
    }

    // Runs on every change of the connect state, including the first composition, and passes the
    // State itself so the callee reads the current value.
    LaunchedEffect(connectState.verbindungsStatus) {
        resetDeniedLineConnect(viewModel, connectState, autoConnectDenied)
    }

    val syncUiState = syncState.synchronisationsStatus
    // True for every sync state except Idle and Syncing. Idle gives false, Syncing gives false,
    // and any other state, meaning the sync has ended in some outcome, gives true.
    val syncAttempted = syncUiState !is LineSyncUiState.Idle && syncUiState !is LineSyncUiState.Syncing
    // Once the sync has ended, a start without a stored last line takes the first line; keyed on
    // the lines too, as the synced lines may reach the list a moment after the sync state.
    LaunchedEffect(syncAttempted, lines.isEmpty()) {
        if (syncAttempted) {
            autoConnectFirstLine(viewModel, autoConnectAttempted, linesState, lastLineIdState, currentLine, navController)
        }
    }
    // On a fresh start the connecting screen stays up while auto-connect runs,
    // unless it was denied or a finished sync left no lines to connect to.
    val showList = !isFreshAppStart ||
        autoConnectDenied.isAutoConnectDenied ||
        (lines.isEmpty() && syncAttempted)

    if (!showList) {
        ConnectingBackgroundScreen()
    } else {
        // Each callback is wrapped in remember keyed on viewModel or navController, so
        // LineListScreen receives the same lambda instances across recompositions while those keys
        // stay the same.
        LineListScreen(
            lines = lines,
            syncState = syncState.synchronisationsStatus,
            activeLineId = lastLineId,
            connectState = connectState.verbindungsStatus,
            onLineSelected = remember(viewModel, navController) {
                { line: Line ->
                    currentLine.value = line
                    // Clearing the denied flag on a fresh start flips showList back to false when
                    // lines exist. The user therefore sees ConnectingBackgroundScreen while the
                    // chosen line connects, instead of the list that the earlier denial had
                    // brought up.
                    autoConnectDenied.isAutoConnectDenied = false
                    // Same path as auto-connect: connect first, and navigate to "media_type" only
                    // from the callback.
                    viewModel.connectToLine(line) {
                        navController.navigate("media_type")
                    }
                }
            },
            onAddLine = remember(navController) {
                { navController.navigate("add_line") }
            },
            onDeleteLine = remember(viewModel) {
                { line: Line -> viewModel.removeLine(line.id) }
            },
            onSyncFromServer = remember(viewModel) {
                { viewModel.syncLinesFromServer() }
            },
            onOpenSettings = remember(navController) {
                { navController.navigate("settings") }
            },
        )
    }
}

/**
 * These private getters only return value. Because they are called during composition, they still
 * register the read that recomposes lineListEntry.
 */
private val State<List<Line>>.zeilen: List<Line>
    get() = value

private val State<LineSyncUiState>.synchronisationsStatus: LineSyncUiState
    get() = value

private val State<String?>.letzteZeilenId: String?
    get() = value

private val State<LineConnectUiState>.verbindungsStatus: LineConnectUiState
    get() = value

/**
 * Read-write view of a Boolean state. Assignments go through MutableState.value, so they recompose
 * every reader of showList in lineListEntry.
 */
private var MutableState<Boolean>.isAutoConnectDenied: Boolean
    get() = value
    set(denied) {
        value = denied
    }

/**
 * Returns the UpdateUiState held by the State, or null when it holds none.
 */
private fun State<UpdateUiState?>.updateUiState(): UpdateUiState? = value

// Channel order entry for the selected line and category. It reads the channels
// and the saved order and pinned lists, sorts the channels and builds the
// callbacks that change the order.
@Composable
internal fun channelOrderEntry(
    viewModel: AppViewModel,
    currentLineDelegate: MutableState<Line?>,
    selectedCategoryDelegate: MutableState<String?>,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Both holders are read during composition, so a change of line or category recomposes this
    // entry and rebuilds the remembered flows below.
    val currentLine = currentLineDelegate.value
    val selectedCategory = selectedCategoryDelegate.value

    val channelsState by viewModel.channelsState.collectAsState()
    // The flow is remembered per line id and category because collectAsState restarts collection
    // whenever it receives a new Flow instance. Without a line or a category, flowOf emits a
    // single empty list, which means "no saved order".
    val channelOrder by remember(currentLine?.id, selectedCategory) {
        if (currentLine != null && selectedCategory != null) {
            viewModel.channelOrderFor(currentLine.id, selectedCategory)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(emptyList())
    // Same keying as the order flow. An empty pinned list is handed to applyGroupOrder when line
    // or category is missing.
    val channelPinned by remember(currentLine?.id, selectedCategory) {
        if (currentLine != null && selectedCategory != null) {
            viewModel.pinnedChannelsFor(currentLine.id, selectedCategory)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(emptyList())

    // Only a Loaded state yields channels. The list keeps those whose groupTitle equals the
    // selected category and sorts them with ChannelNumberComparator built on a nulls-last natural
    // order. Any other state, or no match, gives an empty list.
    val channels = (channelsState as? ChannelsUiState.Loaded)?.channels
        ?.filter { it.groupTitle == selectedCategory }
        ?.sortedWith(ChannelNumberComparator(nullsLast(naturalOrder())))
        ?: emptyList()

    // Applies the saved order and the pinned keys to the channels of the category.
    val orderedChannels = applyGroupOrder(
        channels = channels,
        order = channelOrder,
        pinned = channelPinned,
        key = Channel::favoriteKey
    )
    // The keys are listed in the displayed order and passed to every move call, so the view model
    // computes a move against exactly what the screen shows.
    val orderedKeys = orderedChannels.map(Channel::favoriteKey)

    // The title falls back to an empty suffix when no category is selected. eigeneReihenfolge is
    // true as soon as any saved order exists for this line and category.
    ChannelOrderScreen(
        title = "Sender sortieren – ${selectedCategory ?: ""}",
        channels = orderedChannels,
        eigeneReihenfolge = channelOrder.isNotEmpty(),
        onMove = remember(currentLine, selectedCategory, viewModel, orderedKeys) {
            { key, up ->
                if (currentLine != null && selectedCategory != null) {
                    // orderedKeys is a remember key for this callback, so it is rebuilt whenever
                    // the displayed order changes; a missing line or category makes the click do
                    // nothing.
                    viewModel.moveChannel(
                        currentLine.id, selectedCategory, orderedKeys, key, up
                    )
                }
            }
        },
        onMoveToTop = remember(currentLine, selectedCategory, viewModel, orderedKeys) {
            { key ->
                if (currentLine != null && selectedCategory != null) {
                    // Built like onMove, with the same remember keys, for the same reason: the key
                    // list sent must match the current display.
                    viewModel.moveChannelToTop(
                        currentLine.id, selectedCategory, orderedKeys, key
                    )
                }
            }
        },
        onReset = remember(currentLine, selectedCategory, viewModel) {
            {
                // The reset does not need the displayed order, so its remember keys leave out
                // orderedKeys.
                if (currentLine != null && selectedCategory != null) {
                    // After the reset, the order flow is expected to emit an empty list. That
                    // turns eigeneReihenfolge false and leaves the comparator sort from above as
                    // the order.
                    viewModel.resetChannelOrder(currentLine.id, selectedCategory)
                }
            }
        }
    )
}

// Content of the player settings destination; each diagnostics entry opens its own route.
@Composable
internal fun AnimatedContentScope.playerSettingsRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: AppViewModel,
    navController: NavHostController,
    introErkennungState: State<Boolean>,
    tonVersatzState: State<Int>,
    roomNameState: State<String>,
    roomCodeState: State<String>,
) {
    // The slider value comes back from the view model flow; the change callback writes only
    // through setRowFocusScalePercent, never to a local state.
    val currentScalePercent by viewModel.rowFocusScalePercent.collectAsState()
    // Every value shown comes from a State or flow supplied from outside this route, and every
    // change goes to a view model setter. The diagnostics callbacks only navigate to their fixed
    // route names.
    PlayerSettingsScreen(
        focusScalePercent = currentScalePercent,
        onFocusScalePercentChange = { viewModel.setRowFocusScalePercent(it) },
        onOpenZapTime = { navController.navigate("diag_zap_time") },
        onOpenFreezeLog = { navController.navigate("diag_freeze_log") },
        onOpenPlaybackErrors = { navController.navigate("diag_playback_errors") },
        onOpenSpeicher = { navController.navigate("diag_speicher") },
        onOpenFeedback = { navController.navigate("diag_feedback") },
        onOpenCrashLog = { navController.navigate("diag_crash_log") },
        onOpenKeyDiagnostics = { navController.navigate("diag_keys") },
        introErkennung = introErkennungState.value,
        onIntroErkennungChange = { viewModel.setVorspannErkennung(it) },
        tonVersatzMs = tonVersatzState.value,
        onTonVersatzMsChange = { viewModel.setTonVersatzMs(it) },
        roomName = roomNameState.value,
        onRoomNameChange = { viewModel.setRoomName(it) },
        roomCode = roomCodeState.value,
        onRoomCodeChange = { viewModel.setRoomCode(it) },
    )
}

// Content of the zap time diagnostics destination.
@Composable
internal fun AnimatedContentScope.zapTimeRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: AppViewModel,
    fastZapState: State<Boolean>,
) {
    // The toggle shows whatever fastZapState holds, and changes go through setFastZap.
    ZapTimeScreen(
        fastZap = fastZapState.value,
        onFastZapChange = { viewModel.setFastZap(it) },
    )
}

// Content of the favorites editing destination for the current line.
@Composable
internal fun AnimatedContentScope.favoritesEditRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: AppViewModel,
    navController: NavHostController,
    currentLineState: MutableState<Line?>,
) {
    // The line is read once per composition, and the save callback below captures this value.
    val line = currentLineState.value
    val channelsState by viewModel.channelsState.collectAsState()
    // Without a line there are no favorites to edit.
    val favorites by remember(line?.id) {
        // Remembered per line id, so switching lines starts collection of the new line's favorites
        // and the list restarts at its empty initial value.
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // Channels fall back to an empty list unless loaded; saving without a line is ignored, and
    // back pops one destination off the stack.
    FavoritesEditScreen(
        channels = (channelsState as? ChannelsUiState.Loaded)?.channels.orEmpty(),
        favoriteKeys = favorites,
        onSave = { updated ->
            line?.let { viewModel.reorderFavorites(it.id, updated) }
        },
        onBack = { navController.popBackStack() },
    )
}

// Startseite: beobachtet Verbindung, Launcher-Ziel und Kanallisten und zeigt
// entweder das MediaType-Menue oder den Verbindungs-Hintergrund.
@Composable
internal fun AnimatedContentScope.StartseiteInhalt(
    viewModel: AppViewModel,
    navController: NavHostController,
    currentLineDelegate: MutableState<Line?>,
    launcherEinstiegDelegate: MutableState<String?>,
    selectedTabDelegate: MutableState<MediaTab>,
    showFavoritesOnlyDelegate: MutableState<Boolean>,
    activeExtraListIndexDelegate: MutableState<Int?>,
    showClassicChannelListDelegate: MutableState<Boolean>,
    sprungZappListeDelegate: MutableState<List<String>?>,
    sprungKanalDelegate: MutableState<String?>,
    playerChannelsDelegate: MutableState<List<Channel>>,
    playerSeriesIdDelegate: MutableState<String?>,
    playerContentKeysDelegate: MutableState<List<String>>,
    playerStartIndexDelegate: MutableState<Int>,
    playerIsLiveDelegate: MutableState<Boolean>,
    playerCatchUpProgramDelegate: MutableState<EpgProgram?>,
    it: NavBackStackEntry
) {
    // Collected here because the connect state drives the denied message, the denial effect and
    // the key of that effect.
    val connectStateDelegate = viewModel.lineConnectState.collectAsState()
    // Maps line id to LineStand; an entry is looked up for the current line when the menu is
    // built.
    val lineStaendeDelegate = viewModel.lineStand.collectAsState()

    // Keyed on the line id, so viewModel.connect runs on first composition and again whenever the
    // current line changes; with no line, nothing is called.
    LaunchedEffect(currentLineDelegate.readCurrentLine()?.id) {
        currentLineDelegate.value?.let { viewModel.connect(it) }
    }
    LaunchedEffect(Unit) {
        // Runs once each time this destination enters composition.
        viewModel.loadLineStaende()
    }

    // Reading launcherZiel from this State during composition both keys the next effect and hides
    // the menu while a target is present.
    val launcherAuftragDelegate = LauncherSprung.ziel.collectAsState()
    // Solange ein Sprung auf einen Sender unterwegs ist, bleibt das Menue verborgen.
    val sprungLaeuftDelegate = remember { mutableStateOf(false) }
    // The same channelsState flow collected under another name. It is a key of the player effect,
    // so a change such as reaching Loaded retries the pending channel lookup.
    val sprungKanaeleDelegate = viewModel.channelsState.collectAsState()
    // Remembered per line id for the same reason as other flows: collectAsState restarts on a new
    // Flow instance.
    val favoritenFlow = remember(currentLineDelegate.readCurrentLine()?.id) {
        currentLineDelegate.readCurrentLine()?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }
    // The explicit type arguments widen the result to a nullable list with initial null. Null
    // therefore means "no emission yet", while an empty list means "loaded, no favorites". The
    // first emission also restarts the player effect, because this value is one of its keys.
    val sprungFavoritenDelegate = favoritenFlow.collectAsState<List<String>, List<String>?>(initial = null)

    // Launcher-Sprung: Ansicht auf Live-TV zuruecksetzen und das Kanalziel merken.
    LaunchedEffect(launcherAuftragDelegate.launcherZiel) {
        // The State holders themselves are passed, so launcherNavigation reads and writes current
        // values rather than the snapshot taken by this composition.
        launcherNavigation(
            navController, viewModel, launcherAuftragDelegate, currentLineDelegate, sprungLaeuftDelegate,
            launcherEinstiegDelegate, selectedTabDelegate, showFavoritesOnlyDelegate, activeExtraListIndexDelegate,
            showClassicChannelListDelegate, sprungZappListeDelegate, sprungKanalDelegate,
        )
    }

    // Sobald das Kanalziel in der geladenen Liste steht, direkt in den Player springen.
    LaunchedEffect(
        sprungKanalDelegate.value,
        sprungKanaeleDelegate.readSprungKanaele(),
        sprungFavoritenDelegate.readSprungFavoriten()
    ) {
        // Restarts on any change of sprungKanal, channel state or favorites. For example, a target
        // set while channels are still loading is looked up again once they load.
        playerNavigation(
            navController, sprungKanalDelegate, sprungKanaeleDelegate, sprungLaeuftDelegate, sprungFavoritenDelegate,
            sprungZappListeDelegate, currentLineDelegate, viewModel, playerChannelsDelegate, playerSeriesIdDelegate,
            playerContentKeysDelegate, playerStartIndexDelegate, playerIsLiveDelegate, playerCatchUpProgramDelegate,
            launcherEinstiegDelegate,
        )
    }

    // Verweigerte Verbindung: der Sprung kann nicht mehr ankommen.
    LaunchedEffect(connectStateValue(connectStateDelegate)) {
        // Keyed on the connect state value, so it runs on the first composition and after every
        // state change.
        cancelJumpIfDenied(connectStateDelegate, sprungLaeuftDelegate, sprungKanalDelegate)
    }

    // The VOD and series states are collected only to decide whether the refresh indicator shows.
    val vodStateForRefreshDelegate = viewModel.vodState.collectAsState()
    val seriesStateForRefreshDelegate = viewModel.seriesState.collectAsState()

    // Both conditions must hold: no sprungLaeuft and no launcherZiel. While either is present,
    // ConnectingBackgroundScreen is shown, so the picker never flashes before the player opens.
    if (!sprungLaeuftDelegate.readSprungLaeuft() && launcherAuftragDelegate.launcherZiel == null) {
        // Only a Denied state carries a message; every other state gives null.
        val deniedMessage = (connectStateValue(connectStateDelegate) as? LineConnectUiState.Denied)?.message
        val lineName = currentLineDelegate.readCurrentLine()?.name
        // The when has no else, so it must name every MediaTab value. Here LIVE maps to 0, VOD to
        // 1 and SERIES to 2.
        val tabIndex = when (selectedTabDelegate.value) {
            MediaTab.LIVE -> 0
            MediaTab.VOD -> 1
            MediaTab.SERIES -> 2
        }
        // Null when there is no current line or the map has no entry for its id.
        val stand = currentLineDelegate.readCurrentLine()?.let { line -> lineStaendeValue(lineStaendeDelegate)[line.id] }
        // True while either catalogue is Loading, so a refresh of just one of them still shows
        // progress.
        val refreshing = vodStateForRefreshDelegate.readVodStateForRefresh() is VodUiState.Loading ||
            seriesStateForRefreshDelegate.readSeriesStateForRefresh() is SeriesUiState.Loading
        // Arguments are positional and must stay in MediaTypePickerScreen's parameter order. The
        // three media callbacks differ only in the tab, and the refresh callback reads the line at
        // click time, not at composition.
        MediaTypePickerScreen(
            { enterMedia(viewModel, currentLineDelegate, navController, selectedTabDelegate, MediaTab.LIVE) },
            { enterMedia(viewModel, currentLineDelegate, navController, selectedTabDelegate, MediaTab.VOD) },
            { enterMedia(viewModel, currentLineDelegate, navController, selectedTabDelegate, MediaTab.SERIES) },
            { navController.navigate("menu") },
            deniedMessage,
            { currentLineDelegate.readCurrentLine()?.let { line -> viewModel.refreshEverything(line) } },
            refreshing,
            lineName,
            stand,
            tabIndex
        )
    } else {
        ConnectingBackgroundScreen()
    }
}

/**
 * Returns the connect state held by the State; it is read both as the key of the denial effect and
 * for the denied message.
 */
internal fun connectStateValue(connectStateDelegate: State<LineConnectUiState>): LineConnectUiState {
    return connectStateDelegate.value
}

/**
 * Returns the map of line id to LineStand held by the State.
 */
private fun lineStaendeValue(lineStaendeDelegate: State<Map<String, LineStand>>): Map<String, LineStand> {
    return lineStaendeDelegate.value
}

// Starts browsing for the current line; once ready, selects the tab and opens the browse screen.
internal fun enterMedia(
    viewModel: AppViewModel,
    currentLine: MutableState<Line?>,
    navController: NavHostController,
    selectedTab: MutableState<MediaTab>,
    tab: MediaTab,
) {
    // Without a current line, the click is ignored and no navigation happens.
    val line = currentLine.readCurrentLine() ?: return
    // The tab is stored inside the callback, right before navigate, so "browse" is opened with the
    // chosen tab already set; if the callback never runs, neither the tab nor the route changes.
    viewModel.enterBrowsing(line) {
        selectedTab.selectTab(tab)
        navController.navigate("browse")
    }
}

/**
 * Reads the current line; called during composition, it subscribes the caller to line changes.
 */
internal fun MutableState<Line?>.readCurrentLine(): Line? = value

/**
 * Writes the tab through MutableState, so every reader of selectedTab recomposes.
 */
private fun MutableState<MediaTab>.selectTab(tab: MediaTab) {
    value = tab
}

// --- Start-Sprung (siehe [LauncherSprung]). ---

internal fun State<LauncherSprung.Ziel>.readLauncherAuftrag(): LauncherSprung.Ziel = value

/**
 * Reads sprungLaeuft; StartseiteInhalt hides the menu while this is true.
 */
internal fun MutableState<Boolean>.readSprungLaeuft(): Boolean = value

/**
 * Sets or clears sprungLaeuft through MutableState, which recomposes the start menu.
 */
internal fun MutableState<Boolean>.setSprungLaeuft(running: Boolean) {
    value = running
}

/**
 * Returns the channel state held by the State; read during composition, it also serves as a key of
 * the player effect.
 */
internal fun State<ChannelsUiState>.readSprungKanaele(): ChannelsUiState = value

/**
 * Null until the favorites flow has emitted, an empty or filled list after that.
 */
internal fun State<List<String>?>.readSprungFavoriten(): List<String>? = value

/**
 * The refresh check treats only VodUiState.Loading as refreshing.
 */
internal fun State<VodUiState>.readVodStateForRefresh(): VodUiState = value

/**
 * The refresh check treats only SeriesUiState.Loading as refreshing.
 */
internal fun State<SeriesUiState>.readSeriesStateForRefresh(): SeriesUiState = value

/**
 * Returns the current edit mode flag from its holder.
 */
fun isEditMode(editMode: MutableState<Boolean>): Boolean = editMode.value

/**
 * Writes the edit mode flag through MutableState.
 */
private fun setEditMode(editMode: MutableState<Boolean>, enabled: Boolean) {
    editMode.value = enabled
}

/**
 * Read at call time, so each filter handler below acts on whichever tab is selected when it is
 * clicked.
 */
private fun currentTab(selectedTab: MutableState<MediaTab>): MediaTab = selectedTab.value
private fun vodSearchQueryOf(vodSearchQuery: MutableState<String>): String = vodSearchQuery.value
/**
 * These setters write value into the given holder; T is inferred from the state, so the value must
 * have the holder's type.
 */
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

/**
 * Each reader returns the value held by its State at call time.
 */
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

/**
 * Returns the set of category names held by the State.
 */
private fun categoryFilterOf(
    categoryFilter: State<Set<String>>,
): Set<String> = categoryFilter.value
/**
 * Returns the category order list held by the State.
 */
private fun categoryOrderOf(
    categoryOrder: State<List<String>>,
): List<String> = categoryOrder.value

/**
 * Both the filter storage and the category are scoped by line id and tab storage key.
 */
private fun onToggleCategory(
    line: Line?,
    viewModel: AppViewModel,
    selectedTab: MutableState<MediaTab>,
    category: String,
) {
    // The elvis return leaves before the view model call when there is no line.
    viewModel.toggleCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey, category)
}

/**
 * Clears the filter for the current line and the selected tab's storage key; without a line it
 * returns at once.
 */
private fun onClearCategories(line: Line?, viewModel: AppViewModel, selectedTab: MutableState<MediaTab>) {
    viewModel.clearCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey)
}

/**
 * Only the first component of each pair is used as a category name; the second component is
 * ignored.
 */
private fun onPreselectGerman(
    line: Line?,
    viewModel: AppViewModel,
    categories: List<Pair<String, *>>, selectedTab: MutableState<MediaTab>,
) {
    // Named arguments are evaluated in the order written, so a missing line returns before the
    // category names are mapped and before the view model is called.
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
    // Picking a category clears favorites, extra list and classic list, so the live channel list
    // shows that category alone.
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
    // selectedCategory is left untouched. The favorites flag being true, with the extra list and
    // classic list cleared, selects the favorites view.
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
    // Worked case: with indices [2, 5], position 1 stores 5, and position 3 stores null, so no
    // extra list is active.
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
    // Uses the selected tab's storage key, not a fixed VOD key, so the write lands under whichever
    // tab is current at click time.
    viewModel.toggleCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey, category)
}

private fun onClearVodCategories(line: Line?, viewModel: AppViewModel, selectedTab: MutableState<MediaTab>) {
    // Clears the filter under the selected tab's storage key; without a line it returns at once.
    viewModel.clearCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey)
}

private fun onPreselectVodGerman(
    line: Line?,
    viewModel: AppViewModel,
    categories: List<Pair<String, *>>, selectedTab: MutableState<MediaTab>,
) {
    // Same evaluation order as the live variant: a null line returns before the names are mapped.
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
    // A category opens with all four VOD view flags false, so the list is filtered only by the
    // category.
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
    // Exactly one of the four VOD view flags ends up true; here it is favorites.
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
    // Newest becomes the single true flag; the selected category is not changed.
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
    // Recent becomes the single true flag, and the other three are cleared before navigating.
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
    // A query that is empty or only whitespace does nothing: no flag changes and no navigation.
    // For example "  " is ignored, while "abc" opens the list in search mode.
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
    // Unlike openVodSearch, this needs no query: it empties the query and sets vodHandySucheStart
    // before navigating.
    setShowVodGlobalSearch(showVodGlobalSearch, true)
    setShowVodFavoritesOnly(showVodFavoritesOnly, false)
    setShowVodNewestOnly(showVodNewestOnly, false)
    setShowVodRecentOnly(showVodRecentOnly, false)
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
    // Uses the selected tab's storage key, like the live and VOD toggles.
    viewModel.toggleCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey, category)
}

private fun onClearSeriesCategories(line: Line?, viewModel: AppViewModel, selectedTab: MutableState<MediaTab>) {
    // Clears the filter under the selected tab's storage key; without a line it returns at once.
    viewModel.clearCategoryFilter(line?.id ?: return, currentTab(selectedTab).storageKey)
}

private fun onPreselectSeriesGerman(
    line: Line?,
    viewModel: AppViewModel,
    categories: List<Pair<String, *>>, selectedTab: MutableState<MediaTab>,
) {
    // A null line returns before the category names are mapped or the view model is called.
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
    // Opens a series category with favorites, newest, search and recent all cleared.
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
    // Favorites becomes the only true series view flag; the category is left as it was.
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
    // Newest becomes the only true series view flag.
    setShowSeriesNewestOnly(showSeriesNewestOnly, true)
    setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, false)
    setShowSeriesGlobalSearch(showSeriesGlobalSearch, false)
    setShowSeriesRecentOnly(showSeriesRecentOnly, false)
    navController.navigate("series_list")
}

// Die Klick-Objekte OpenLiveCategoryAction, OpenVodCategoryAction und OpenSeriesCategoryAction
// öffnen eine Kategorie von Live, Filmen und Serien.
@Suppress("UNCHECKED_CAST")
internal fun runOpenLiveCategoryAction(text: String, controller: NavHostController, selectedCategory: MutableState<*>, showFavoritesOnly: MutableState<*>, activeExtraListIndex: MutableState<*>, showClassicChannelList: MutableState<*>) =
    openLiveCategory(text, controller, selectedCategory as MutableState<String>, showFavoritesOnly as MutableState<Boolean>, activeExtraListIndex as MutableState<Int?>, showClassicChannelList as MutableState<Boolean>)

/**
 * The casts are unchecked because of erasure. Callers must pass holders of the listed types (a
 * String category and Boolean flags); a mismatch is not caught here but only where a value is
 * later read.
 */
@Suppress("UNCHECKED_CAST")
internal fun runOpenVodCategoryAction(text: String, controller: NavHostController, selectedCategory: MutableState<*>, showVodFavoritesOnly: MutableState<*>, showVodNewestOnly: MutableState<*>, showVodGlobalSearch: MutableState<*>, showVodRecentOnly: MutableState<*>) =
    openVodCategory(text, controller, selectedCategory as MutableState<String>, showVodFavoritesOnly as MutableState<Boolean>, showVodNewestOnly as MutableState<Boolean>, showVodGlobalSearch as MutableState<Boolean>, showVodRecentOnly as MutableState<Boolean>)

/**
 * Same precondition as the VOD variant: a String category holder and four Boolean flag holders.
 */
@Suppress("UNCHECKED_CAST")
internal fun runOpenSeriesCategoryAction(text: String, controller: NavHostController, selectedCategory: MutableState<*>, showSeriesFavoritesOnly: MutableState<*>, showSeriesNewestOnly: MutableState<*>, showSeriesGlobalSearch: MutableState<*>, showSeriesRecentOnly: MutableState<*>) =
    openSeriesCategory(text, controller, selectedCategory as MutableState<String>, showSeriesFavoritesOnly as MutableState<Boolean>, showSeriesNewestOnly as MutableState<Boolean>, showSeriesGlobalSearch as MutableState<Boolean>, showSeriesRecentOnly as MutableState<Boolean>)

/**
 * Reads the series query at call time for the blank check in openSeriesSearch.
 */
private fun getSeriesSearchQuery(state: MutableState<String>): String = state.value
/**
 * Writes into the series query holder; openHandySuche uses it to empty the query.
 */
private fun <T> setSeriesSearchQuery(state: MutableState<T>, value: T) { state.value = value }
/**
 * Writes into the seriesHandySucheStart holder; openHandySuche sets it to true.
 */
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
    // Recent becomes the only true series view flag before navigating.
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
    // An empty or whitespace-only query leaves every flag unchanged and does not navigate.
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
    // Search mode is switched on without a query: the query is emptied and seriesHandySucheStart
    // is set, mirroring openVodGlobalSearch.
    setShowSeriesGlobalSearch(showSeriesGlobalSearch, true)
    setShowSeriesFavoritesOnly(showSeriesFavoritesOnly, false)
    setShowSeriesNewestOnly(showSeriesNewestOnly, false)
    setShowSeriesRecentOnly(showSeriesRecentOnly, false)
    setSeriesSearchQuery(seriesSearchQuery, "")
    setSeriesHandySucheStart(seriesHandySucheStart, true)
    navController.navigate("series_list")
}

// Content of the player route: collects state, builds the callbacks and shows the player screen.
@Composable
internal fun playerRouteContent(
    viewModel: AppViewModel,
    backStackEntry: NavBackStackEntry,
    currentLine: MutableState<Line?>,
    playerChannels: MutableState<List<Channel>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    scope: CoroutineScope,
    extraLists: List<String>,
    activeExtraIndices: List<Int>,
    fastZap: State<Boolean>,
    introErkennung: State<Boolean>,
    playerVolumePercent: State<Int>,
    tonVersatzMs: State<Int>,
    roomName: State<String>,
    roomCode: State<String>,
    animatedContentScope: AnimatedContentScope,
) {
    // The line is read once per composition; favorite toggles capture it and do nothing when it is
    // null.
    val line = currentLine.value
    // The context is captured here because onChannelSelected runs from a click callback, outside
    // composition.
    val context = LocalContext.current
    val epgState by viewModel.epgState.collectAsState()
    // Remembered per line id so collectAsState keeps one collection per line instead of restarting
    // on every recomposition.
    val favoriteKeysFlow = remember(line?.id) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val favoriteKeys by favoriteKeysFlow.collectAsState(initial = emptyList())

    // Holds one key list per extra favorites list, addressed by list index; without a line it is
    // empty.
    val allExtraFavoritesFlow = remember(line?.id) {
        line?.let { viewModel.allExtraFavoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val allExtraFavoritesData by allExtraFavoritesFlow.collectAsState(initial = emptyList())

    // Einzel-EPG: sobald er eingeschaltet wird, für den
    // aktuell laufenden Sender sofort anstoßen, ohne Sender-Wechsel.
    val epgEinzeln by viewModel.epgEinzelnAktiv.collectAsState()
    // Restarts when the channel list, the start index or the epgEinzeln switch changes. With 3
    // channels and start index 5, getOrNull gives null and no request is made.
    LaunchedEffect(
        playerChannels.value, playerStartIndex.value, epgEinzeln,
    ) {
        if (epgEinzeln) {
            playerChannels.value.getOrNull(playerStartIndex.value)
                ?.let { viewModel.requestEpgFor(it) }
        }
    }

    // EPG data and descriptions are used only when EpgUiState is Loaded; otherwise an empty map
    // and null are passed. activeExtraFavorites maps each active index to its list, or to an empty
    // list if it is missing: indices [0, 2] with two stored lists give [list 0, empty]. Back is
    // sent through BackKeyEvents instead of popping the stack here.
    PlayerScreen(
        channels = playerChannels.value,
        initialIndex = playerStartIndex.value,
        epgByChannel = (epgState as? EpgUiState.Loaded)?.byChannel ?: emptyMap(), beschreibungen = (epgState as? EpgUiState.Loaded)?.beschreibungen,
        favoriteIds = favoriteKeys,
        activeExtraFavorites = activeExtraIndices.map { idx ->
            allExtraFavoritesData.getOrElse(idx) { emptyList() }
        },
        activeExtraLists = extraLists,
        activeExtraIndices = activeExtraIndices,
        isLive = playerIsLive.value, line = line,
        catchUpProgram = playerCatchUpProgram.value,
        fastZap = fastZap.value,
        savedVolumePercent = playerVolumePercent.value,
        onSaveVolume = { viewModel.setPlayerVolumePercent(it) },
        roomName = roomName.value, roomCode = roomCode.value,
        onJoinRoom = { code -> viewModel.joinRoom(code) },
        onSaveResume = { url, posMs, durMs ->
            viewModel.saveResume(url, posMs, durMs)
        },
        seriesId = playerSeriesId.value,
        seriesLiveEpisodes = { sid -> viewModel.seriesLiveEpisodes(sid) },
        onSaveIntroSkip = { sid, ms -> viewModel.saveIntroSkip(sid, ms) },
        onClearIntroSkip = { sid -> viewModel.clearIntroSkip(sid) },
        seriesIntroSkipEnabled = { sid -> viewModel.seriesIntroSkipEnabled(sid) },
        onSaveIntroFingerprint = { sid, key, fp ->
            viewModel.saveIntroFingerprint(sid, key, fp)
        },
        introErkennungEnabled = introErkennung.value,
        tonVersatzMs = tonVersatzMs.value,
        onSaveTonVersatz = { viewModel.setTonVersatzMs(it) },
        playerContentKeys = playerContentKeys.value,
        onMarkWatched = { viewModel.markWatched(it) },
        onToggleFavorite = { ch ->
            line?.let { viewModel.toggleFavorite(it.id, ch.favoriteKey) }
        },
        onToggleExtraFavorite = { ch, listIdx ->
            line?.let {
                // Toggles the channel's favoriteKey in the extra list at listIdx for this line;
                // the call is skipped when no line is set.
                viewModel.toggleExtraFavorite(
                    it.id,
                    ch.favoriteKey,
                    listIdx
                )
            }
        },
        onBack = { BackKeyEvents.emit() },
        onChannelClick = { ch ->
            onChannelSelected(line, playerIsLive.value, scope, context, ch)
        },
        loadResume = { loadResumePoint(viewModel, it) },
        loadIntroSkip = { loadIntroSkipDuration(viewModel, it) },
        loadIntroFingerprint = { loadIntroFingerprint(viewModel, it) },
    )
}
