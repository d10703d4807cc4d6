package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.model.LineStand
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.LineConnectUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.VodUiState
import de.mireria.iptvplayer.ui.screens.ConnectingBackgroundScreen
import de.mireria.iptvplayer.ui.screens.MediaTypePickerScreen
import kotlinx.coroutines.flow.flowOf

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
    val connectStateDelegate = viewModel.lineConnectState.collectAsState()
    val lineStaendeDelegate = viewModel.lineStand.collectAsState()

    // Keyed on the line id only, so the app reconnects when a different line is chosen, not when
    // other fields of the same line change.
    LaunchedEffect(currentLineDelegate.readCurrentLine()?.id) {
        currentLineDelegate.value?.let { viewModel.connect(it) }
    }
    LaunchedEffect(Unit) {
        viewModel.loadLineStaende()
    }

    val launcherAuftragDelegate = LauncherSprung.ziel.collectAsState()
    // Solange ein Sprung auf einen Sender unterwegs ist, bleibt das Menue verborgen.
    val sprungLaeuftDelegate = remember { mutableStateOf(false) }
    val sprungKanaeleDelegate = viewModel.channelsState.collectAsState()
    // The flow is kept per line id, so recomposition does not start a new subscription. With no
    // line, the favourites list is empty, and a favourites-only jump then finds nothing.
    val favoritenFlow = remember(currentLineDelegate.readCurrentLine()?.id) {
        currentLineDelegate.readCurrentLine()?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val sprungFavoritenDelegate = favoritenFlow.collectAsState<List<String>, List<String>?>(initial = null)

    // Launcher-Sprung: Ansicht auf Live-TV zuruecksetzen und das Kanalziel merken.
    LaunchedEffect(launcherAuftragDelegate.launcherZiel) {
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
        playerNavigation(
            navController, sprungKanalDelegate, sprungKanaeleDelegate, sprungLaeuftDelegate, sprungFavoritenDelegate,
            sprungZappListeDelegate, currentLineDelegate, viewModel, playerChannelsDelegate, playerSeriesIdDelegate,
            playerContentKeysDelegate, playerStartIndexDelegate, playerIsLiveDelegate, playerCatchUpProgramDelegate,
            launcherEinstiegDelegate,
        )
    }

    // Verweigerte Verbindung: der Sprung kann nicht mehr ankommen.
    LaunchedEffect(connectStateValue(connectStateDelegate)) {
        // A refused connection can never load channels. The pending jump is cleared so the menu
        // can show the denied message instead of the connecting screen.
        connectDenied(connectStateDelegate, sprungLaeuftDelegate, sprungKanalDelegate)
    }

    val vodStateForRefreshDelegate = viewModel.vodState.collectAsState()
    val seriesStateForRefreshDelegate = viewModel.seriesState.collectAsState()

    // The menu shows only when no jump is running and no launcher target is waiting. Otherwise it
    // could flash up briefly before the player opens.
    if (!sprungLaeuftDelegate.readSprungLaeuft() && launcherAuftragDelegate.launcherZiel == null) {
        val deniedMessage = (connectStateValue(connectStateDelegate) as? LineConnectUiState.Denied)?.message
        val lineName = currentLineDelegate.readCurrentLine()?.name
        val tabIndex = when (selectedTabDelegate.value) {
            MediaTab.LIVE -> 0
            MediaTab.VOD -> 1
            MediaTab.SERIES -> 2
        }
        val stand = currentLineDelegate.readCurrentLine()?.let { line -> lineStaendeValue(lineStaendeDelegate)[line.id] }
        // The refresh indicator is on while either the VOD list or the series list is still
        // loading.
        val refreshing = vodStateForRefreshDelegate.readVodStateForRefresh() is VodUiState.Loading ||
            seriesStateForRefreshDelegate.readSeriesStateForRefresh() is SeriesUiState.Loading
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

internal fun connectStateValue(connectStateDelegate: State<LineConnectUiState>): LineConnectUiState {
    return connectStateDelegate.value
}

private fun lineStaendeValue(lineStaendeDelegate: State<Map<String, LineStand>>): Map<String, LineStand> {
    return lineStaendeDelegate.value
}
