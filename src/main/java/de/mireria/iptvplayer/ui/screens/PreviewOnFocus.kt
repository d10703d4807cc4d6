/*
 * Focus callback that makes its series the previewed one on gaining focus; losing focus leaves the
 * preview unchanged.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.model.SeriesItem

class PreviewOnFocus(
    private val series: SeriesItem,
    private val previewedSeries: MutableState<SeriesItem?>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) previewedSeries.value = series
    }
}
