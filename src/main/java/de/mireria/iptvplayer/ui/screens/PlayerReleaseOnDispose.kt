package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseOnDispose(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    /**
     * The listener is removed before release so it gets no callbacks from a player being torn
     * down.
     */
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
