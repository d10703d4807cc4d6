/*
 * Turns a per-item key extension into an index lookup, so index 2 gives items[2].key().
 */
package de.mireria.iptvplayer.ui.screens

private class ItemKeyExtensionLambda(
    private val key: Any?.() -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val it = items[i]
        return it.key()
    }
}
