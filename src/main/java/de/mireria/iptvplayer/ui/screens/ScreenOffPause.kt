/*
 * Suspends while collecting ScreenPowerEvents.screenOff, passing every screen-off signal to a
 * ScreenOffCollector.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.media3.exoplayer.ExoPlayer

import de.mireria.iptvplayer.util.ScreenPowerEvents

internal suspend fun pauseOnScreenOff(hintergrund: HintergrundPause, player: ExoPlayer) {
	ScreenPowerEvents.screenOff.collect(ScreenOffCollector(hintergrund, player))
}
