/*
 * Adapts a per-item key function to index-only lookup, passing both index and item.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.Line

private class LineItemKey(
    val key: (Int, Line) -> Any,
    val items: List<Line>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
