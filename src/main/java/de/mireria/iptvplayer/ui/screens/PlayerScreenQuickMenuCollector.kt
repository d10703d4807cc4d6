/*
 * Opens the quick menu on each flow signal, but only when no other overlay, the record menu or a
 * resume offer is showing and the menu is not already open. On opening, it resets transport focus
 * and the menu highlight, so each opening starts from the first entry.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.repository.ResumePoint

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerScreenQuickMenuCollector(
    private val showChannelList: MutableState<Boolean>,
    private val epgOverlayOpen: MutableState<Boolean>,
    private val epgGridOpen: MutableState<Boolean>,
    private val volumeOverlayOpen: MutableState<Boolean>,
    private val tonVersatzOverlayOpen: MutableState<Boolean>,
    private val audioTrackOverlayOpen: MutableState<Boolean>,
    private val subtitleOverlayOpen: MutableState<Boolean>,
    private val recordMenuState: MutableState<RecordMenuState>,
    private val resumeOffer: MutableState<ResumePoint?>,
    private val quickMenuOpen: MutableState<Boolean>,
    private val transportFocus: MutableState<Int?>,
    private val quickMenuHighlight: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Schnellmenü nur öffnen, wenn kein anderes Overlay offen ist.
        val anderesOffen = showChannelList.value || epgOverlayOpen.value || epgGridOpen.value ||
            volumeOverlayOpen.value || tonVersatzOverlayOpen.value || audioTrackOverlayOpen.value ||
            subtitleOverlayOpen.value || recordMenuState.value !is RecordMenuState.Closed ||
            resumeOffer.value != null
        // A repeated signal while the menu is already open returns early, so the highlight is not
        // reset to zero in the middle of navigation.
        if (anderesOffen || quickMenuOpen.value) return

        // transportFocus and the highlight are reset before quickMenuOpen turns true, so the menu
        // opens on entry 0 with no transport control focused.
        transportFocus.value = null
        quickMenuHighlight.intValue = 0
        quickMenuOpen.value = true
    }
}
