/*
 * Sends the player's channels, rotated to begin at the start index, to epgFuerSender when
 * epgEinzeln is true.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.ui.AppViewModel

suspend fun sendEpgForPlayerChannels(
    viewModel: AppViewModel,
    epgEinzeln: State<Boolean>,
    playerChannels: MutableState<List<Channel>>,
    playerStartIndex: MutableState<Int>,
) {
    // Empty lists are skipped, since coerceIn(0, -1) would throw.
    if (epgEinzeln.value && !playerChannels.value.isEmpty()) {
        // Example: with 5 channels, index 7 clamps to 4, giving the order 4, 0, 1, 2, 3.
        val ab = playerStartIndex.value.coerceIn(0, playerChannels.value.size - 1)
        // Reihum ab dem Startindex: erst die Sender ab dort, danach die davor.
        val kanaele = playerChannels.value.drop(ab) + playerChannels.value.take(ab)
        viewModel.epgFuerSender(kanaele)
    }
}
