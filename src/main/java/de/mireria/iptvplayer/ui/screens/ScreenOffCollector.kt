/*
 * Each emitted Unit pauses the player through hintergrund.anhalten, with no condition checked
 * first.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenOffCollector(
	private val hintergrund: HintergrundPause,
	private val player: ExoPlayer,
) : FlowCollector<Unit> {
	override suspend fun emit(value: Unit) {
		hintergrund.anhalten(player)
	}
}
