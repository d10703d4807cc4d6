/*
 * Reads items[index], which throws for an out-of-range index, then always returns null as the
 * content type.
 */
package de.mireria.iptvplayer.ui.screens

class ItemsIndexedContentTypeFunction(
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
