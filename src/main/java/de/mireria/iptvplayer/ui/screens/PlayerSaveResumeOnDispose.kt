/*
 * Saves playback progress when the player screen's effect is disposed, reading the position and
 * duration from the player at that moment and passing them to the callbacks.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Runs when the player screen leaves the composition: flushes the resume position of a
 * non-live stream and marks the title watched if it was played far enough.
 */
class PlayerSaveResumeOnDispose(
    private val isLive: Boolean,
    private val currentStreamUrl: String,
    private val player: ExoPlayer,
    private val saveResume: (String, Long, Long) -> Unit,
    private val currentContentKey: String,
    private val resumeCancelled: MutableState<Boolean>,
    private val onWatched: (String) -> Unit,
) : DisposableEffectResult {
        override fun dispose() {
            // Live streams, a blank URL or a true resumeCancelled value skip both saving and the
            // watched check.
            if (!isLive && currentStreamUrl.isNotBlank() && !resumeCancelled.value) {
                val pos = player.currentPosition
                // An unknown or non-positive duration is stored as 0.
                val dur = player.duration.takeIf { it > 0 } ?: 0L
                // A position of 0 or less makes no saveResume call.
                if (pos > 0) saveResume(currentStreamUrl, pos, dur)
                // This still runs when pos is 0, and dur may be 0 here when the player reported no
                // positive duration.
                markWatchedIfDone(isLive, onWatched, currentContentKey, pos, dur)
            }
        }
}
