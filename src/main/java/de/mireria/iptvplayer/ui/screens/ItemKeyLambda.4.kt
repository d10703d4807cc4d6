/*
 * Adapts a key function that needs the item into one taking only the index.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.SeriesItem

private class SeriesItemKeyLambda(
    private val key: (Int, SeriesItem) -> Any,
    private val items: List<SeriesItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
