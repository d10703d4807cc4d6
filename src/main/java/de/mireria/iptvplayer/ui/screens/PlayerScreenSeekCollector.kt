/*
 * Maps each boolean seek signal, true for forward and false for back, to a seek action chosen by
 * playback mode. Live streams seek only while timeshift is playing. Other content seeks only when
 * no resume offer is pending, and a forward signal first tries an intro skip. A live stream
 * without running timeshift drops the signal.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import de.mireria.iptvplayer.data.repository.ResumePoint

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerScreenSeekCollector(
    private val isLive: Boolean,
    private val timeshiftSpielt: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val resumeOffer: MutableState<ResumePoint?>,
    private val seriesId: String?,
    private val introEndMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val introSkipUsedAt: MutableLongState,
    private val transportVisibleUntil: MutableLongState,
    private val introHintUntil: MutableLongState,
    private val clearIntroSkip: (String?) -> Unit,
    private val introCandidateMs: MutableLongState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Steps are in milliseconds: true gives +30000 and false gives -30000, both in the
        // timeshift branch and in seekBy.
        if (isLive && timeshiftSpielt.value) {
            // Im laufenden Timeshift um 30 Sekunden spulen.
            timeshiftSpulen(player, if (!value) -30000L else 30000L)
        } else if (!isLive && resumeOffer.value == null) {
            // Vorwärts springt über das Intro, wenn ein Sprungziel bekannt ist, sonst um 30 Sekunden.
            if (value && introSkipTargetOrNull(isLive, seriesId, resumeOffer, introEndMs, player) != null) {
                // Only forward signals reach this branch, and only when introSkipTargetOrNull
                // yields a target. Otherwise forward falls through to a plain 30-second seekBy,
                // and backward always goes there.
                skipIntro(player, isLive, seriesId, resumeOffer, introEndMs, positionMs, introSkipUsedAt, transportVisibleUntil, introHintUntil)
            } else {
                seekBy(player, seriesId, isLive, clearIntroSkip, positionMs, transportVisibleUntil, introHintUntil, introSkipUsedAt, introEndMs, introCandidateMs, if (value) 30000L else -30000L)
            }
        }
    }
}
