/*
 * When the effect is disposed, removes the observer from the player's lifecycle owner, so it
 * receives no more lifecycle events from it.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PlayerLifecycleObserverRemoval(
    private val playerLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
        override fun dispose() {
            playerLifecycle.lifecycle.removeObserver(observer)
        }
}
