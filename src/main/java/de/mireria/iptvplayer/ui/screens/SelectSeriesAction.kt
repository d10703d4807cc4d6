/*
 * Zero-argument action that binds one series to the selection callback, so each grid tile can
 * remember it.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.SeriesItem

class SelectSeriesAction(
    private val onSeriesSelected: (SeriesItem) -> Unit,
    private val series: SeriesItem,
) : () -> Unit {
    override fun invoke() {
        onSeriesSelected(series)
    }
}
