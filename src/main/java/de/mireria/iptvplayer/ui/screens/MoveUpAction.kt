/*
 * Asks onMove to shift this entry up; true means upward.
 */
package de.mireria.iptvplayer.ui.screens

private class MoveUpAction(
    private val onMove: (String, Boolean) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onMove(key, true)
    }
}
