package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.screens.FavoritesEditScreen
import de.mireria.iptvplayer.ui.screens.PlayerSettingsScreen
import de.mireria.iptvplayer.ui.screens.ZapTimeScreen
import kotlinx.coroutines.flow.flowOf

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
    // Collected as state so the scale slider follows the view model value.
    val currentScalePercent by viewModel.rowFocusScalePercent.collectAsState()
    // Each diagnostics click pushes a new route onto the back stack, so back returns to these
    // settings. Toggle and text values are read from the passed states here, so changes recompose
    // the screen.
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
    // Reading the value inside composition makes the switch follow later changes.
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
    // The callbacks below capture this value, so a reorder is silently dropped while no line is
    // selected.
    val line = currentLineState.value
    // Collecting here recomposes the editor whenever the channel list state changes.
    val channelsState by viewModel.channelsState.collectAsState()
    // Without a line there are no favorites to edit.
    val favorites by remember(line?.id) {
        // The flow is rebuilt only when the line id changes. A fresh flow on every recomposition
        // would restart collection and briefly show the empty initial list again.
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // Channels stay empty while the state is anything other than Loaded, so the editor shows
    // favorites without channel data during loading or after an error.
    FavoritesEditScreen(
        channels = (channelsState as? ChannelsUiState.Loaded)?.channels.orEmpty(),
        favoriteKeys = favorites,
        onSave = { updated ->
            line?.let { viewModel.reorderFavorites(it.id, updated) }
        },
        onBack = { navController.popBackStack() },
    )
}
