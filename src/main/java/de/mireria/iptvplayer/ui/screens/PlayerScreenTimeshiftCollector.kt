package de.mireria.iptvplayer.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * One key toggles timeshift on live streams and pause on everything else.
 */
internal class PlayerScreenTimeshiftCollector(
    private val isLive: Boolean,
    private val currentStreamUrl: String,
    private val player: ExoPlayer,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val timeshiftDelegate: MutableState<TimeshiftAufnahme?>,
    private val playerViewRefDelegate: MutableState<PlayerView?>,
    private val timeshiftSpieltDelegate: MutableState<Boolean>,
    private val timeshiftAngehaltenDelegate: MutableState<Boolean>,
    private val timeshiftPausiertSeitDelegate: MutableLongState,
    private val resumeOfferDelegate: MutableState<ResumePoint?>,
    private val isPausedDelegate: MutableState<Boolean>,
    private val transportVisibleUntilDelegate: MutableLongState,
    private val introHintUntilDelegate: MutableLongState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Live streams never reach togglePause, so the key has no pause meaning outside timeshift.
        if (isLive) {
            timeshiftTaste(
                currentStreamUrl,
                player,
                context,
                coroutineScope,
                timeshiftDelegate,
                playerViewRefDelegate,
                timeshiftSpieltDelegate,
                timeshiftAngehaltenDelegate,
                timeshiftPausiertSeitDelegate,
            )
        } else if (resumeOfferDelegate.value == null) {
            // While a resume offer is shown the key does nothing, so the offer is answered before
            // playback changes.
            togglePause(
                player,
                isPausedDelegate,
                transportVisibleUntilDelegate,
                introHintUntilDelegate,
            )
        }
    }
}
