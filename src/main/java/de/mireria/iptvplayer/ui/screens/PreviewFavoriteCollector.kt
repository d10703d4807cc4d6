/*
 * Collects color-key presses and, on Green only, toggles the favorite status of whichever movie
 * previewedMovie currently holds.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.util.ColorKey
import kotlinx.coroutines.flow.FlowCollector

class PreviewFavoriteCollector(
    private val onToggleFavorite: (VodItem) -> Unit,
    private val previewedMovie: MutableState<VodItem?>,
) : FlowCollector<ColorKey> {
    override suspend fun emit(value: ColorKey) {
        // Nothing happens while no movie is previewed (the state is null).
        if (value == ColorKey.Green) previewedMovie.value?.let { onToggleFavorite(it) }
    }
}
