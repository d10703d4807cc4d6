/*
 * Orders pairs by their String key alone, so the second value, of any type T, never affects the
 * result.
 */
package de.mireria.iptvplayer.ui.navigation

import kotlin.Pair
import kotlin.comparisons.compareValues
import java.util.Comparator

/** Compares two pairs by their first component, in ascending order. */
private class PairFirstComparator<T> : Comparator<Pair<String, T>> {
    /**
     * compareValues uses the natural String order, which compares character codes, so "Z" sorts
     * before "a".
     */
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int =
        compareValues(a.first, b.first)
}
