/*
 * Wraps stopping an active recording as a no-argument callback for the screen. It holds the scope
 * and four shared states, and on invoke passes them on to stoppen unchanged, together with the
 * recording id.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.FinishedRecording
import de.mireria.iptvplayer.data.model.Recording
import kotlinx.coroutines.CoroutineScope

private class StopRecordingAction(
    private val eintrag: Eintrag,
    private val scope: CoroutineScope,
    private val stoppend: MutableState<Set<String>>,
    private val aktiveRoh: MutableState<List<Recording>>,
    private val gestoppt: MutableState<Set<String>>,
    private val beendet: MutableState<List<FinishedRecording>>,
) : () -> Unit {
    override fun invoke() {
        // The entry must be Eintrag.Aktiv, or the cast throws ClassCastException.
        stoppen(
            scope, stoppend, aktiveRoh, gestoppt, beendet,
            (eintrag as Eintrag.Aktiv).recording.id,
        )
    }
}
