/*
 * Sets the shared pendingDelete state to its line when invoked, replacing any earlier value.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.Line

private class PendingDeleteAction(
    val line: Line,
    val pendingDelete: MutableState<Line?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = line
    }
}
