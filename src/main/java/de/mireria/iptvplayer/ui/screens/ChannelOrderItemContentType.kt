/*
 * Returns null as the content type for every index, after looking up items[index].
 */
package de.mireria.iptvplayer.ui.screens

/** Inhaltstyp-Fabrik für die Kanal-Zeilen. */
private class ChannelOrderItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
