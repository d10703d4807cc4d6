/*
 * Collects color-key presses from a flow and, when Green arrives while a series is previewed,
 * passes that series to the favorite toggle callback.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.util.ColorKey

import kotlinx.coroutines.flow.FlowCollector

class GreenToggleCollector(
    private val onToggleFavorite: (SeriesItem) -> Unit,
    private val previewedSeries: MutableState<SeriesItem?>,
) : FlowCollector<ColorKey> {
    override suspend fun emit(key: ColorKey) {
        // Other keys, or no previewed series, do nothing.
        if (key == ColorKey.Green) previewedSeries.value?.let(onToggleFavorite)
    }
}
