/*
 * Toggles the pick: the picked entry unpicks itself, and any other entry replaces the current
 * pick.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState

private class TogglePickAction(
    private val isPicked: Boolean,
    private val key: String,
    private val picked: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        picked.value = if (isPicked) null else key
    }
}
