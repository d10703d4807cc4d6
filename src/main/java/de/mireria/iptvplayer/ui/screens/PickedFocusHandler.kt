/*
 * Shifts the picked entry toward whichever entry gains D-pad focus, so the picked item travels
 * with the cursor through the list.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

// Tausch mit dem ausgewählten Eintrag, sobald unser Eintrag den D-Pad-Fokus erhält.
private class PickedFocusHandler(
    private val key: String,
    private val keys: List<String>,
    private val onMove: (String, Boolean) -> Unit,
    private val index: Int,
    private val picked: MutableState<String?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (!focusState.isFocused) return

        val p = picked.value ?: return
        if (p == key) return
        val pickedIndex = keys.indexOf(p)
        if (pickedIndex < 0) return
        // True means upward, as in MoveUpAction: focusing index 2 while the pick sits at 5 moves
        // it up.
        onMove(p, index < pickedIndex)
    }
}
