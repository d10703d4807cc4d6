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
import de.mireria.iptvplayer.data.model.SeriesEpisode
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.model.episodeFavoriteKey
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.SeriesDetailUiState
import de.mireria.iptvplayer.ui.screens.SeriesDetailScreen
import kotlinx.coroutines.flow.flowOf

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
    // The favorites flow is rebuilt only when the line id changes; without a line it emits an
    // empty list so the lookups below still work.
    val seriesFavoritesFlow = remember(line?.id) {
        line?.let { viewModel.seriesFavoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val seriesFavorites = seriesFavoritesFlow.collectAsState(emptyList())
    val episodeFavoritesFlow = remember(line?.id) {
        line?.let { viewModel.episodeFavoritesFor(it.id) } ?: flowOf(emptyList())
    }
    val episodeFavorites = episodeFavoritesFlow.collectAsState(emptyList())
    // Keyed on the series id so a different series starts from null instead of briefly showing the
    // previous series' detail.
    val seriesDetailState = remember(series?.seriesId) { mutableStateOf<VodDetail?>(null) }
    // Reloads when the series or the line changes; nothing is loaded until both are set.
    LaunchedEffect(series?.seriesId, line) {
        if (line != null && series != null) {
            loadSeriesDetail(line, series, seriesDetailState)
        }
    }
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
            // Taps are ignored while the line or series is still null.
            if (line != null && series != null) {
                viewModel.toggleSeriesFavorite(line.id, series.seriesId)
            }
        },
        episodeFavoritesValue(episodeFavorites),
        { episode: SeriesEpisode ->
            if (line != null && series != null) {
                // The favorite key combines series id, season and episode number, so the same
                // episode number in another season gets its own entry.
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
    // Stored as "season_episode", for example season 2, episode 5 gives "2_5"; it carries no
    // series id.
    lastOpenedEpisodeKeyState.value = "${episode.season}_${episode.episodeNumber}"
    // Build the in-series queue from the already-loaded episode list.
    val allEpisodes = (detailStateValue(detailState) as? SeriesDetailUiState.Loaded)
        ?.episodes
        .orEmpty()
        .ifEmpty { listOf(episode) }
    // Each episode becomes a Channel entry with a name of the form "Series – S1E3" and the series
    // logo.
    val queue = allEpisodes.map { ep ->
        Channel(
            null,
            name = "${series?.name.orEmpty()} – S${ep.season}E${ep.episodeNumber}",
            logoUrl = series?.logoUrl,
            groupTitle = "",
            streamUrl = ep.streamUrl,
        )
    }
    // The player state is filled before navigating so the player screen reads a complete queue;
    // the queue, start index and content keys are all built from the same episode list, so index i
    // in each refers to the same episode.
    playerChannelsState.value = queue
    // If the chosen episode is not in the loaded list, indexOfFirst returns -1, which is clamped
    // to 0 so playback starts at the first queued episode instead of an invalid index.
    playerStartIndexState.value = allEpisodes.indexOfFirst {
        it.season == episode.season && it.episodeNumber == episode.episodeNumber
    }.coerceAtLeast(0)
    // Series episodes are on-demand streams, so the live flag is cleared.
    playerIsLiveState.value = false
    playerSeriesIdState.value = series?.seriesId
    // Watched keys come from WatchedRepository.episodeKey, which is a different key from the
    // favorites key, so watched progress and favorites stay separate.
    playerContentKeysState.value = allEpisodes.map { ep ->
        WatchedRepository.episodeKey(series?.seriesId.orEmpty(), ep.season, ep.episodeNumber)
    }
    // Clears any catch-up program left over from an earlier live session, because episode playback
    // is not catch-up.
    playerCatchUpProgramState.value = null
    // Navigation is the last step so the player opens only after its state is set.
    navController.navigate(PLAYER_ROUTE)
}
