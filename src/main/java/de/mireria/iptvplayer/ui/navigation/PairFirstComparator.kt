package de.mireria.iptvplayer.ui.navigation

import kotlin.comparisons.compareValues

private class PairFirstComparator : Comparator<Pair<String, Any>> {
    /**
     * Orders by the first element only, and the second element never affects the result.
     */
    override fun compare(a: Pair<String, Any>, b: Pair<String, Any>) =
        compareValues(a.first, b.first)
}
