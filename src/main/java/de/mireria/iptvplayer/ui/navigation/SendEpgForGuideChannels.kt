/*
 * Passes the guide channel list unchanged to viewModel.epgFuerSender when epgEinzeln is true, and
 * otherwise does nothing.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.State

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.ui.AppViewModel

suspend fun sendEpgForGuideChannels(
    viewModel: AppViewModel,
    guideChannels: List<Channel>,
    epgEinzeln: State<Boolean>,
) {
    if (epgEinzeln.value) viewModel.epgFuerSender(guideChannels)
}
