/*
 * Sorts movies by their vodId's entry in position; ids missing from the map get Int.MAX_VALUE, so
 * they sort last and tie with each other.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.VodItem

class VodItemPositionComparator(
    private val position: Map<String, Int>,
) : Comparator<VodItem> {
    override fun compare(
        a: VodItem,
        b: VodItem,
    ): Int =
        compareValues(
            position[a.vodId] ?: Int.MAX_VALUE,
            position[b.vodId] ?: Int.MAX_VALUE,
        )
}
