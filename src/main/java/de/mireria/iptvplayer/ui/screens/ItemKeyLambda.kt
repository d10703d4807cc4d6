/*
 * Turns an (index, item) key function into an index-only one through items[index].
 */
package de.mireria.iptvplayer.ui.screens

internal class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}
