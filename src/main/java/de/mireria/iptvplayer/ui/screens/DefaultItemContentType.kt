/*
 * An index-only lambda over items that always returns null.
 */
package de.mireria.iptvplayer.ui.screens

internal class DefaultItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // No content type: the item is only looked up, the result is always null.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here.
        items[index]
        return null
    }
}
