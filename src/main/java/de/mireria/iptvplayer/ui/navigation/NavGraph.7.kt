package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.EpgUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These readers take the State itself, so the value is read wherever they are called, not when the
 * State is passed in.
 */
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
    // A null series id and empty content keys mark this launch as a live channel list rather than
    // series content.
    playerSeriesId.value = null
    playerContentKeys.value = emptyList()
    // The index is stored as given and is not checked against the list size here.
    playerStartIndex.value = index
    playerIsLive.value = true
    playerCatchUpProgram.value = catchUp
    // Every player state field is set before navigating, so the player route never sees values
    // left over from an earlier launch, such as a series id or content keys from another source.
    navController.navigate("player")
}

internal fun launchProgramFeedback(
    scope: CoroutineScope,
    channel: Channel,
    program: EpgProgram,
    rueckmeldung: (String) -> Unit,
) {
    // The launched coroutine belongs to the caller's scope, so feedback reporting is cancelled
    // with that scope and this call returns without waiting.
    scope.launch { startRecordingAndReport(rueckmeldung, channel, program) }
}

private fun togglePinnedFromChannel(viewModel: AppViewModel, line: Line, category: String, channel: Channel) {
    // Pins are keyed by line id and category together, so the same channel can be pinned in one
    // category and not in another.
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
    // Unlike openPlayerFromList, this path always clears any catch-up program, so the channel
    // starts live.
    playerCatchUpProgram.value = null
    navController.navigate("player")
}
