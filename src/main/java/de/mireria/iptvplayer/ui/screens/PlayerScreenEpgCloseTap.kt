/*
 * Closes the EPG grid on any tap in the pointer-input area by setting its open state to false.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.playerScreenEpgCloseTap(
    epgGridOpen: MutableState<Boolean>,
) = detectTapGestures {
    epgGridOpen.value = false
}
