/*
 * When the effect is disposed, calls livebildFeld with null.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class LivebildDisposable(private val livebildFeld: (Any?) -> Unit) : DisposableEffectResult {
    override fun dispose() = livebildFeld(null)
}
