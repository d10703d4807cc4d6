package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme

/**
 * Ends a running timeshift recording when the effect leaves composition.
 */
class PlayerScreenTimeshiftDisposable(
    private val timeshiftDelegate: MutableState<TimeshiftAufnahme?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when no recording exists.
        timeshiftDelegate.value?.beenden()
    }
}
