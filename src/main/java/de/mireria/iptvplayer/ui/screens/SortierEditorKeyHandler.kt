/*
 * Turns remote-control key presses into edits of shared Compose state: the grabbed flag, the
 * highlight index and the ordered key list. It handles only KeyDown events. Every recognised key
 * returns true, so the event is consumed even when nothing changes; any other key returns false.
 * Up/Down call moveHighlighted while grabbed and otherwise wrap the highlight. Center/Enter
 * toggles the grab, and Left removes only when not grabbed.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Fernbedienung für Sortier-Editor: Auf/Ab bewegen (grabbed) bzw. Fokus (nicht grabbed).
 * Center/Enter grab/release, Links entfernen, Zurück speichern und schließen.
 */
internal class SortierEditorKeyHandler(
    val grabbed: MutableState<Boolean>,
    val highlightIndex: MutableIntState,
    val orderedKeys: MutableState<List<String>>,
    val onSave: (List<String>) -> Unit,
    val onBack: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Lets an instance be passed directly wherever a (KeyEvent) -> Boolean handler is expected.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean = this.onKeyEvent(keyEvent)

    private fun onKeyEvent(event: KeyEvent): Boolean {
        // Skipping KeyUp means one physical press triggers one action, not two.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                if (isGrabbed(grabbed)) {
                    moveHighlighted(highlightIndex, orderedKeys, -1)
                } else if (currentKeys(orderedKeys).isNotEmpty()) {
                    // Adding size before the modulo keeps the result non-negative, so with 5 keys
                    // index 0 becomes (0 - 1 + 5) % 5 = 4.
                    setHighlightIndex(
                        highlightIndex,
                        (
                            highlightIndexOf(
                                highlightIndex
                            ) - 1 + currentKeys(orderedKeys).size
                        ) % currentKeys(orderedKeys).size
                    )
                }
                true
            }
            Key.DirectionDown -> {
                if (isGrabbed(grabbed)) {
                    moveHighlighted(highlightIndex, orderedKeys, 1)
                } else if (currentKeys(orderedKeys).isNotEmpty()) {
                    // Wraps to the top, so with 5 keys index 4 becomes (4 + 1) % 5 = 0.
                    setHighlightIndex(
                        highlightIndex,
                        (
                            highlightIndexOf(
                                highlightIndex
                            ) + 1
                        ) % currentKeys(orderedKeys).size
                    )
                }
                true
            }
            Key.DirectionCenter, Key.Enter -> {
                // With an empty list nothing can be grabbed, so the flag stays as it is.
                if (currentKeys(orderedKeys).isNotEmpty()) {
                    setGrabbed(grabbed, !isGrabbed(grabbed))
                }
                true
            }
            Key.DirectionLeft -> {
                // Removal is blocked while grabbed, so Left never deletes an entry during a move.
                if (!isGrabbed(grabbed)) removeHighlighted(orderedKeys, highlightIndex)
                true
            }
            Key.Back -> {
                // Back while grabbed only releases the grab, and a second Back is needed to save
                // and close.
                if (isGrabbed(grabbed)) {
                    setGrabbed(grabbed, false)
                } else {
                    saveAndClose(onSave, onBack, orderedKeys)
                }
                true
            }
            else -> false
        }
    }
}
