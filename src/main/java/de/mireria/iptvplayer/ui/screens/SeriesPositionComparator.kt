/*
 * Orders series by a position map keyed by seriesId; ids missing from the map count as
 * Int.MAX_VALUE and sort after every mapped one.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.SeriesItem

import kotlin.comparisons.compareValues

private class SeriesPositionComparator(
    private val position: Map<String?, Int>,
) : Comparator<SeriesItem> {
    override fun compare(left: SeriesItem, right: SeriesItem): Int = compareValues(
        position[left.seriesId] ?: Int.MAX_VALUE,
        position[right.seriesId] ?: Int.MAX_VALUE,
    )
}
