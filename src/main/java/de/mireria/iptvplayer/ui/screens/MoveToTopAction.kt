/*
 * Stores the key in zielOben before calling onMoveToTop, matching what the Left key does when
 * picked.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState

private class MoveToTopAction(
    private val key: String,
    private val onMoveToTop: (String) -> Unit,
    private val zielOben: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        zielOben.value = key
        onMoveToTop(key)
    }
}
