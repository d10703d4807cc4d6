/*
 * Wraps a selection callback and one line as a no-argument action that invokes it.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.Line

private class LineSelectAction(
    val onLineSelected: (Line) -> Unit,
    val line: Line
) : () -> Unit {
    override fun invoke() {
        onLineSelected(line)
    }
}
