package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import de.mireria.iptvplayer.data.repository.ResumePoint

import kotlinx.coroutines.flow.FlowCollector

/**
 * The emitted Boolean is the direction: true means forward, false means backward.
 */
internal class PlayerScreenSeekCollector(
    private val isLive: Boolean,
    private val timeshiftSpieltDelegate: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val resumeOfferDelegate: MutableState<ResumePoint?>,
    private val seriesId: String?,
    private val introEndMsDelegate: MutableLongState,
    private val positionMsDelegate: MutableLongState,
    private val introSkipUsedAtDelegate: MutableLongState,
    private val transportVisibleUntilDelegate: MutableLongState,
    private val introHintUntilDelegate: MutableLongState,
    private val clearIntroSkip: (String?) -> Unit,
    private val introCandidateMsDelegate: MutableLongState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Live playback only seeks while timeshift is playing; otherwise the key is ignored on
        // live streams.
        if (isLive && timeshiftSpieltDelegate.value) {
            // Im laufenden Timeshift um 30 Sekunden spulen.
            timeshiftSpulen(player, if (!value) -30000L else 30000L)
        } else if (!isLive && resumeOfferDelegate.value == null) {
            // Vorwärts springt über das Intro, wenn ein Sprungziel bekannt ist, sonst um 30 Sekunden.
            if (value && introSkipTargetOrNull(isLive, seriesId, resumeOfferDelegate, introEndMsDelegate, player) != null) {
                // Forward seeks go to the intro end only when a skip target exists; backward seeks
                // always use seekBy.
                skipIntro(player, isLive, seriesId, resumeOfferDelegate, introEndMsDelegate, positionMsDelegate, introSkipUsedAtDelegate, transportVisibleUntilDelegate, introHintUntilDelegate)
            } else {
                // Steps are fixed at 30 seconds, so one forward press from 10000 ms lands at 40000
                // ms.
                seekBy(player, seriesId, isLive, clearIntroSkip, positionMsDelegate, transportVisibleUntilDelegate, introHintUntilDelegate, introSkipUsedAtDelegate, introEndMsDelegate, introCandidateMsDelegate, if (value) 30000L else -30000L)
            }
        }
    }
}
