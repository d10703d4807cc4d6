package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.VodItem

/**
 * Supplies a lazy grid key for an index by passing the item at that index.
 */
class VodItemKeyLambda(
    private val key: (Int, VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
