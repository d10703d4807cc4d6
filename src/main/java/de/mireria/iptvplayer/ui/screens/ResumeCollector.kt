/*
 * Each emission resumes playback through hintergrund.fortsetzen, but only while playerLifecycle is
 * at least STARTED; emissions arriving in a lower state are dropped, not deferred.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.FlowCollector

internal class ResumeCollector(
	private val playerLifecycle: LifecycleOwner,
	private val hintergrund: HintergrundPause,
	private val player: ExoPlayer,
	private val isLive: Boolean,
) : FlowCollector<Unit> {
	override suspend fun emit(value: Unit) {
		// Nur fortsetzen, solange der Player-Lifecycle mindestens STARTED ist.
		if (playerLifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
			hintergrund.fortsetzen(player, isLive)
		}
	}
}
