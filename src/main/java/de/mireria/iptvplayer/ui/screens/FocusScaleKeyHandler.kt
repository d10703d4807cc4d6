/*
 * Handles key presses for a focus-scale setting while the root holds focus. Left and Right step
 * the percentage by one, kept within 1 to 25, and report it through the callback. Down moves focus
 * to ersterKnopf. focusScalePercent is fixed at construction, so repeated presses on the same
 * instance all start from that value.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import de.mireria.iptvplayer.data.repository.UiSettingsRepository

private class FocusScaleKeyHandler(
    private val onFocusScalePercentChange: (Int) -> Unit,
    private val focusScalePercent: Int,
    private val rootHasFocus: MutableState<Boolean>,
    private val ersterKnopf: FocusRequester,
) : (KeyEvent) -> Boolean {
        override fun invoke(event: KeyEvent): Boolean {
            // Key-up events, and any key while rootHasFocus is false, return false, so the event
            // stays unconsumed.
            if (event.type != KeyEventType.KeyDown || !rootHasFocus.value) {
                return false
            }
            return when (event.key) {
                Key.DirectionLeft -> {
                    // For example, 1 stays at 1 rather than dropping to 0.
                    onFocusScalePercentChange((focusScalePercent - 1).coerceAtLeast(UiSettingsRepository.MIN_ROW_FOCUS_SCALE_PERCENT))
                    true
                }

                Key.DirectionRight -> {
                    // For example, 25 stays at 25, and 24 becomes 25.
                    onFocusScalePercentChange((focusScalePercent + 1).coerceAtMost(UiSettingsRepository.MAX_ROW_FOCUS_SCALE_PERCENT))
                    true
                }

                Key.DirectionDown ->
                    runCatching {
                        ersterKnopf.requestFocus()
                        true
                    }.getOrElse { false }

                else -> false
            }
        }
}
