/*
 * When the surrounding DisposableEffect is disposed, releases the menu key claim held by
 * menuOwner.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.mireria.iptvplayer.util.MenuKeyEvents

internal class MenuKeyDisposable(private val menuOwner: Any) : DisposableEffectResult {
    override fun dispose() {
        MenuKeyEvents.release(menuOwner)
    }
}
