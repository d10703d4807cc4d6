/*
 * Exposes removeHighlighted as a no-argument callback. Unlike the Left key, it does not check the
 * grabbed flag first.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SortierEditorRemove(
    val orderedKeys: MutableState<List<String>>,
    val highlightIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        removeHighlighted(
            orderedKeys,
            highlightIndex,
        )
    }
}
