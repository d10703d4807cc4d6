/*
 * Sealed state of the channel list: exactly one of idle, loading, loaded channels or an error.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.Channel

sealed interface ChannelsUiState {
    data object Idle : ChannelsUiState
    data object Loading : ChannelsUiState
    data class Loaded(val channels: List<Channel>) : ChannelsUiState
    data class Error(val message: String) : ChannelsUiState
}
