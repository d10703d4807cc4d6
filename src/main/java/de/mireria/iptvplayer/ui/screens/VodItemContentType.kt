package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.VodItem

class VodItemContentType(
    private val items: List<VodItem>,
) : (Int) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Turns a per-item contentType extension into an index lookup; an index outside items throws
 * IndexOutOfBoundsException.
 */

private class ExtensionItemContentType(
    private val contentType: Any?.() -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = items[i].contentType()
}
