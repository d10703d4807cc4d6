/*
 * Waits for taps in a pointer input scope and, on any tap, passes the ordered key state and both
 * callbacks to saveAndClose.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.sortierEditorTapSave(
    onSave: (List<String>) -> Unit,
    onBack: () -> Unit,
    orderedKeys: MutableState<List<String>>,
) {
    detectTapGestures(onTap = { saveAndClose(onSave, onBack, orderedKeys) })
}
