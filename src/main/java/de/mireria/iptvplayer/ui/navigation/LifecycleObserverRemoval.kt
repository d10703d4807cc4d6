package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        // Removing the observer on dispose stops it from receiving lifecycle events after the
        // effect leaves composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
