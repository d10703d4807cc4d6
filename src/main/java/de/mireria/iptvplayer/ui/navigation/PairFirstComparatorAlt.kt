package de.mireria.iptvplayer.ui.navigation

import kotlin.comparisons.compareValues

private class PairFirstComparatorAlt : Comparator<Pair<String, Any>> {
    /**
     * Compares only the first elements, so pairs with equal first strings count as equal.
     */
    override fun compare(a: Pair<String, Any>, b: Pair<String, Any>) =
        compareValues(a.first, b.first)
}
