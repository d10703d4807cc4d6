/*
 * Adapts an (index, item) key function to index-only lookup by fetching items[index] first.
 */
package de.mireria.iptvplayer.ui.screens

class ItemsIndexedKeyFunction(
    val function: (Int, Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.function(index, this.items[index])
}
