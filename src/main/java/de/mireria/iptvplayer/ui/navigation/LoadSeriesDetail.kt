/*
 * Loads a series' detail into a Compose state holder.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.net.XtreamSeriesFetcher

suspend fun loadSeriesDetail(
    line: Line?,
    series: SeriesItem?,
    seriesDetail: MutableState<VodDetail?>,
) {
    // Without a line or series the state keeps its old value.
    if (line == null || series == null) return
    // A failed fetch stores null, replacing any earlier detail.
    seriesDetail.value = runCatching { XtreamSeriesFetcher.fetchDetail(line, series.seriesId) }.getOrNull()
}
