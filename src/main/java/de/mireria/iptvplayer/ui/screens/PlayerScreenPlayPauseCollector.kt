/*
 * Handles each play/pause signal from a flow by branching on the stream type. Live streams go to
 * timeshiftTaste with the timeshift states, while other content toggles pause through togglePause.
 * The collector holds no logic of its own: it forwards its constructor states, and the called
 * functions read and write them.
 */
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

internal class PlayerScreenPlayPauseCollector(
    private val isLive: Boolean,
    private val currentStreamUrl: String,
    private val player: ExoPlayer,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val timeshift: MutableState<TimeshiftAufnahme?>,
    private val playerViewRef: MutableState<PlayerView?>,
    private val timeshiftSpielt: MutableState<Boolean>,
    private val timeshiftAngehalten: MutableState<Boolean>,
    private val timeshiftPausiertSeit: MutableLongState,
    private val resumeOffer: MutableState<ResumePoint?>,
    private val isPaused: MutableState<Boolean>,
    private val transportVisibleUntil: MutableLongState,
    private val introHintUntil: MutableLongState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // isLive is fixed at construction, so a collector built for one stream type takes the same
        // branch for every emission it receives.
        if (isLive) {
            timeshiftTaste(
                currentStreamUrl,
                player,
                context,
                coroutineScope,
                timeshift,
                playerViewRef,
                timeshiftSpielt,
                timeshiftAngehalten,
                timeshiftPausiertSeit,
            )
        } else if (resumeOffer.value == null) {
            // For non-live content the signal is ignored entirely while resumeOffer holds a value,
            // so neither togglePause nor its state updates run until the offer is cleared.
            togglePause(
                player,
                isPaused,
                transportVisibleUntil,
                introHintUntil,
            )
        }
    }
}
