/*
 * Binds a fixed list index to a selection callback and passes that index on each invocation.
 */
package de.mireria.iptvplayer.ui.screens

internal class ExtraFavoritesSelectedCallback(
    private val onExtraFavoritesSelected: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onExtraFavoritesSelected(index)
    }
}
