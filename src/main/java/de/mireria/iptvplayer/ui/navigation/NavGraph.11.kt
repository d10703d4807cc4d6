package de.mireria.iptvplayer.ui.navigation

import android.content.Context
import androidx.compose.runtime.State
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.EpgUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the current snapshot value.
 */
private fun epgStateOf(state: State<EpgUiState>) = state.value

private fun extraFavoritesListsOf(state: State<List<List<String>>>) = state.value

private fun favoritesOf(state: State<List<String>>) = state.value

private fun epgEinzelnOf(state: State<Boolean>) = state.value

internal fun onChannelSelected(
    currentLine: Line?,
    isLive: Boolean,
    scope: CoroutineScope,
    context: Context,
    ch: Channel,
) {
    // Playback starts only when a line is selected and the view is live; otherwise the selection
    // has no effect here.
    if (currentLine != null && isLive) {
        // rememberLastSender is suspending, so it runs in the caller's scope and is cancelled with
        // it.
        scope.launch {
            rememberLastSender(
                context,
                currentLine,
                ch,
            )
        }
    }
}
