/*
 * When the effect is disposed, passes the owner object given at construction to
 * MenuKeyEvents.release.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.mireria.iptvplayer.util.MenuKeyEvents

class MenuKeyOwnerRelease(
    private val menuOwner: Any,
) : DisposableEffectResult {
        override fun dispose() {
            MenuKeyEvents.release(menuOwner)
        }
}
