/*
 * Ends the current timeshift recording when the owning Compose effect is disposed. If no recording
 * is held, disposal does nothing.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme

class TimeshiftEndOnDispose(
    private val timeshift: MutableState<TimeshiftAufnahme?>,
) : DisposableEffectResult {
    override fun dispose() {
        timeshift.value?.beenden()
    }
}
