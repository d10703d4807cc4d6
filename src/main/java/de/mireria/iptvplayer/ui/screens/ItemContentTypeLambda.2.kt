/*
 * Turns a per-item contentType extension into an index lookup; an index outside items throws
 * IndexOutOfBoundsException.
 */
package de.mireria.iptvplayer.ui.screens

private class ItemContentTypeExtensionLambda(
    private val contentType: Any?.() -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val it = items[i]
        return it.contentType()
    }
}
