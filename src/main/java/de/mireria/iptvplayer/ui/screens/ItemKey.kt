/*
 * Turns an (index, item) key function into an index-only one through items[index].
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodItem

internal class ItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Supplies a lazy grid key for an index by passing the item at that index.
 */
class VodItemKey(
    private val key: (Int, VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Turns a per-item key extension into an index lookup, so index 2 gives items[2].key().
 */

private class ExtensionItemKey(
    private val key: Any?.() -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = items[i].key()
}

/*
 * Adapts a key function that needs the item into one taking only the index.
 */

private class SeriesItemKey(
    private val key: (Int, SeriesItem) -> Any,
    private val items: List<SeriesItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
