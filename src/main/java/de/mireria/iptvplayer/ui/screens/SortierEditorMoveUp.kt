/*
 * Wraps moveHighlighted with direction -1 as a no-argument callback over the same highlight and
 * key-list state the key handler uses.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SortierEditorMoveUp(
    val highlightIndex: MutableIntState,
    val orderedKeys: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        moveHighlighted(
            highlightIndex,
            orderedKeys,
            -1,
        )
    }
}
