/*
 * Handles D-pad keys for the picked entry only: Up on the first row is consumed, Left moves the
 * entry to the top and records it in zielOben, and other keys pass through unhandled.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class KeyMoveToTopHandler(
    private val isPicked: Boolean,
    private val index: Int,
    private val keys: List<String>,
    private val key: String,
    private val onMoveToTop: (String) -> Unit,
    private val zielOben: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!isPicked) return false
        return when {
            // Verhindert, dass der Fokus vom obersten ausgewählten Eintrag nach oben wandert.
            event.key == Key.DirectionUp && index == 0 -> true

            // Verschiebt den ausgewählten Eintrag ganz nach oben und merkt ihn als Ziel.
            event.key == Key.DirectionLeft -> {
                // Acting only on KeyDown stops the key-up of the same press from moving it a
                // second time; an entry that is already first is not moved, but both events are
                // still consumed.
                if (event.type == KeyEventType.KeyDown && keys.firstOrNull() != key) {
                    zielOben.value = key
                    onMoveToTop(key)
                }
                true
            }

            else -> false
        }
    }
}
