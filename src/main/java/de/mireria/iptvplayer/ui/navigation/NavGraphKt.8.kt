package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.EpgUiState
import de.mireria.iptvplayer.ui.screens.PlayerScreen
import de.mireria.iptvplayer.util.BackKeyEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf

// Content of the player route: collects state, builds the callbacks and shows the player screen.
@Composable
internal fun iptvNavGraphContent(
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
    val line = currentLine.value
    val context = LocalContext.current
    val epgState by viewModel.epgState.collectAsState()
    // Keyed on the line id, so the flow is rebuilt only when the line changes, not on every
    // recomposition. Without a line it falls back to a flow of one empty list.
    val favoriteKeysFlow = remember(line?.id) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val favoriteKeys by favoriteKeysFlow.collectAsState(initial = emptyList())

    // Same keying as the favourites flow: a new line id swaps in that line's extra-favourite
    // lists.
    val allExtraFavoritesFlow = remember(line?.id) {
        line?.let { viewModel.allExtraFavoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val allExtraFavoritesData by allExtraFavoritesFlow.collectAsState(initial = emptyList())

    // Einzel-EPG: sobald er eingeschaltet wird, für den
    // aktuell laufenden Sender sofort anstoßen, ohne Sender-Wechsel.
    val epgEinzeln by viewModel.epgEinzelnAktiv.collectAsState()
    // Re-runs when the channel list, the start index or the single-EPG switch changes, so
    // switching it on fetches EPG for the running channel without a channel change.
    LaunchedEffect(
        playerChannels.value, playerStartIndex.value, epgEinzeln,
    ) {
        if (epgEinzeln) {
            // getOrNull keeps an empty list or an index past the end from throwing; then nothing
            // is requested.
            playerChannels.value.getOrNull(playerStartIndex.value)
                ?.let { viewModel.requestEpgFor(it) }
        }
    }

    // EPG data is passed only while the state is Loaded; otherwise the screen gets an empty map
    // and null descriptions.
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
                // Without a current line the toggle does nothing, because favourites are stored
                // per line id.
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
