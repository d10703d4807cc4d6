/*
 * Turns a held horizontal drag into focus moves across four slots by updating a shared
 * MutableIntState and requesting focus on the matching FocusRequester.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

/** Advances the focused index one slot per [threshold] px of horizontal travel while the pointer is held. */
private suspend fun AwaitPointerEventScope.awaitHorizontalDrag(
    threshold: Float,
    focusedIndexHolder: MutableIntState,
    focusRequesters: List<FocusRequester>,
) {
    // Initial pass and requireUnconsumed = false let the drag start even when child elements
    // handle or consume the press.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var accumulated = 0f
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break  // released or gesture lost
        accumulated += change.positionChange().x
        val steps = when {
            accumulated <= -threshold -> 1   // leftwards → next index
            accumulated >= threshold -> -1   // rightwards → previous index
            else -> 0
        }
        if (steps != 0) {
            // Resetting drops any overshoot: with threshold 40, moves of -25 then -20 sum to -45,
            // giving one step forward, and the extra 5 px is lost.
            accumulated = 0f
            // Clamped to 0..3, so a step past either end leaves the index unchanged.
            val next = (focusedIndexHolder.intValue + steps).coerceIn(0, 3)
            focusedIndexHolder.intValue = next
            focusRequesters.getOrNull(next)?.requestFocus()
            // Only events that trigger a step are consumed, so smaller moves still reach later
            // passes.
            change.consume()
        }
    }
}
