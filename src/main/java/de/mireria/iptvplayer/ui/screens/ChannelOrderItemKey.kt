/*
 * Builds a row key by passing the index and the item at that index to the supplied key function.
 */
package de.mireria.iptvplayer.ui.screens

/** Schlüssel-Fabrik für die Kanal-Zeilen. */
private class ChannelOrderItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key
            .invoke(
                index,
                items[index],
            )
}
