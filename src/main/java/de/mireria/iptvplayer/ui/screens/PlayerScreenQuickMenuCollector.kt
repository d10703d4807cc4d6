package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.repository.ResumePoint

import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens the quick menu when a key event arrives, but only if no other overlay is showing and the
 * menu is not already open.
 */
internal class PlayerScreenQuickMenuCollector(
    private val showChannelListDelegate: MutableState<Boolean>,
    private val epgOverlayOpenDelegate: MutableState<Boolean>,
    private val epgGridOpenDelegate: MutableState<Boolean>,
    private val volumeOverlayOpenDelegate: MutableState<Boolean>,
    private val tonVersatzOverlayOpenDelegate: MutableState<Boolean>,
    private val audioTrackOverlayOpenDelegate: MutableState<Boolean>,
    private val subtitleOverlayOpenDelegate: MutableState<Boolean>,
    private val recordMenuStateDelegate: MutableState<RecordMenuState>,
    private val resumeOfferDelegate: MutableState<ResumePoint?>,
    private val quickMenuOpenDelegate: MutableState<Boolean>,
    private val transportFocusDelegate: MutableState<Int?>,
    private val quickMenuHighlightDelegate: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Schnellmenü nur öffnen, wenn kein anderes Overlay offen ist.
        val anderesOffen = showChannelListDelegate.value || epgOverlayOpenDelegate.value || epgGridOpenDelegate.value ||
            volumeOverlayOpenDelegate.value || tonVersatzOverlayOpenDelegate.value || audioTrackOverlayOpenDelegate.value ||
            subtitleOverlayOpenDelegate.value || recordMenuStateDelegate.value !is RecordMenuState.Closed ||
            resumeOfferDelegate.value != null
        // Returning while the menu is open keeps a repeated key from resetting the highlight of an
        // open menu.
        if (anderesOffen || quickMenuOpenDelegate.value) return

        // Focus is cleared and the highlight reset to the first entry before the menu becomes
        // visible, so it never opens with a stale selection.
        transportFocusDelegate.value = null
        quickMenuHighlightDelegate.intValue = 0
        quickMenuOpenDelegate.value = true
    }
}
