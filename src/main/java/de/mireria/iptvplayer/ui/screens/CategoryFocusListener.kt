/*
 * Focus callback for one list entry: when that entry gains focus while another entry is lifted, it
 * tells onMove which way the lifted entry should go.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CategoryFocusListener(
    private val name: String,
    private val categories: List<String>,
    private val index: Int,
    private val onMove: (String, Boolean) -> Unit,
    private val pickedCategory: MutableState<String?>,
) : (FocusState) -> Unit {
    override operator fun invoke(focusState: FocusState) {
        if (!focusState.isFocused) return
        val picked = pickedCategory.value ?: return
        if (picked == name) return
        val pickedIndex = categories.indexOf(picked)
        if (pickedIndex < 0) return
        // Example: B is lifted at index 1 and focus reaches index 0, so onMove(B, true) is called.
        onMove(picked, index < pickedIndex)
    }
}
