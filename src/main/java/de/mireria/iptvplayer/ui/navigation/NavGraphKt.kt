package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.LineConnectUiState
import de.mireria.iptvplayer.ui.LineSyncUiState
import de.mireria.iptvplayer.ui.UpdateUiState
import de.mireria.iptvplayer.ui.screens.ConnectingBackgroundScreen
import de.mireria.iptvplayer.ui.screens.LineListScreen

internal val State<LauncherSprung.Ziel?>.launcherZiel: LauncherSprung.Ziel?
    get() {
        val provider = this
        return provider.value
    }

@Composable
internal fun lineListEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    autoConnectAttempted: MutableState<Boolean>,
    currentLine: MutableState<Line?>,
) {
    val linesState = viewModel.lines.collectAsState()
    val syncState = viewModel.lineSyncState.collectAsState()
    val lastLineIdState = viewModel.lastLineId.collectAsState()
    val connectState = viewModel.lineConnectState.collectAsState()
    val autoConnectDenied = remember { mutableStateOf(false) }

    // Captured once per composition of this entry: true only if auto-connect had not been
    // attempted when the list was first composed, so returning later keeps it false even after the
    // flag flips.
    val isFreshAppStart = remember { !autoConnectAttempted.value }

    // Runs once per entry into composition; auto-connect waits for the stored last line or the sync.
    LaunchedEffect(Unit) {
        viewModel.syncLinesFromServer()
    }

    val lines = linesState.zeilen
    val lastLineId = lastLineIdState.letzteZeilenId
    // Keyed on both values so the lookup reruns when lines or the stored id arrive later from
    // their flows.
    LaunchedEffect(lines, lastLineId) {
        // Auto-connect runs at most once across the shared flag, and only when a last line id
        // exists; the flag is set once the line is found, since the id often arrives before the
        // lines do. Without it, the first line is taken after the sync (below).
        if (!autoConnectAttempted.value && !lastLineId.isNullOrEmpty()) {
            val found = lines.find { it.id == lastLineId }
            if (found != null) {
                autoConnectAttempted.value = true
                currentLine.value = found
                viewModel.connectToLine(found) {
                    navController.navigate("media_type")
                }
            }
        }
    }

    // Any connect error, from auto-connect or a manual pick, lifts the connecting screen so the
    // list can be shown.
    LaunchedEffect(connectState.verbindungsStatus) {
        resetDeniedLineConnect(viewModel, connectState, autoConnectDenied)
    }

    val syncUiState = syncState.synchronisationsStatus
    // A sync counts as attempted only once it has left Idle and Syncing, i.e. it reached some
    // result state.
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
        LineListScreen(
            lines = lines,
            syncState = syncState.synchronisationsStatus,
            activeLineId = lastLineId,
            connectState = connectState.verbindungsStatus,
            onLineSelected = remember(viewModel, navController) {
                { line: Line ->
                    currentLine.value = line
                    // Cleared on a new manual pick so a fresh error from this attempt is observed
                    // again by the effect above.
                    autoConnectDenied.isAutoConnectDenied = false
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

private val State<List<Line>>.zeilen: List<Line>
    get() {
        val provider = this
        return provider.value
    }

private val State<LineSyncUiState>.synchronisationsStatus: LineSyncUiState
    get() {
        val provider = this
        return provider.value
    }

private val State<String?>.letzteZeilenId: String?
    get() {
        val provider = this
        return provider.value
    }

private val State<LineConnectUiState>.verbindungsStatus: LineConnectUiState
    get() {
        val provider = this
        return provider.value
    }

private var MutableState<Boolean>.isAutoConnectDenied: Boolean
    get() {
        val autoConnectDenied = this
        return autoConnectDenied.value
    }
    set(value) {
        val autoConnectDenied = this
        autoConnectDenied.value = value
    }

private fun State<UpdateUiState?>.updateUiState(): UpdateUiState? {
    val provider = this
    return provider.value
}
