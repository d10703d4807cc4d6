/*
 * Detects taps on the row at index. A tap moves the highlight to that row and always clears the
 * grabbed flag, so it selects without starting a move.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.sortierEditorTapGrab(
    index: Int,
    highlightIndex: MutableIntState,
    grabbed: MutableState<Boolean>,
) {
    detectTapGestures(
        onTap = {
            setHighlightIndex(highlightIndex, index)
            setGrabbed(grabbed, false)
        },
    )
}
