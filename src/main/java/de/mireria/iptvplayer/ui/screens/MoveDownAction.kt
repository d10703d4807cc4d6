/*
 * Asks onMove to shift this entry down; false selects the downward direction.
 */
package de.mireria.iptvplayer.ui.screens

private class MoveDownAction(
    private val onMove: (String, Boolean) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onMove(key, false)
    }
}
