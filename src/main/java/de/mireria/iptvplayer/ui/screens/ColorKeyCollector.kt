/*
 * Maps remote color keys to screen actions as a flow collector: red goes back, yellow shows
 * favorites, and green toggles the previewed channel's favorite.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.util.ColorKey
import kotlinx.coroutines.flow.FlowCollector

internal class ColorKeyCollector(
    private val onBack: () -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
    private val onShowFavorites: () -> Unit,
    private val previewKey: MutableState<String?>,
    private val visibleChannels: List<Channel>
) : FlowCollector<ColorKey> {
    override suspend fun emit(value: ColorKey) {
        when (value) {
            ColorKey.Red -> onBack()
            // Green does nothing when no key is previewed or no visible channel has a matching
            // favoriteKey. Only the first match is toggled.
            ColorKey.Green -> previewKey.value?.let { key ->
                visibleChannels.firstOrNull { it.favoriteKey == key }
                    ?.let(onToggleFavorite)
            }
            ColorKey.Yellow -> onShowFavorites()
            ColorKey.Blue -> Unit
        }
    }
}
