/*
 * Turns each tap in the pointer-input area into activation of the current EPG grid selection,
 * handing the channel list, EPG data and related states through to activateGridSelection.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram

internal suspend fun PointerInputScope.playerScreenGridTap(
    channels: List<Channel>,
    gridChannelIndex: MutableIntState,
    epgByChannel: Map<String, List<EpgProgram>>,
    gridSelectedTime: MutableLongState,
    now: MutableLongState,
    currentIndex: MutableIntState,
    catchUpForIndex: MutableIntState,
    catchUpProgram: MutableState<EpgProgram?>,
    epgGridOpen: MutableState<Boolean>,
) = detectTapGestures {
    // The tap offset is not passed on, so the outcome depends on the state values handed over, not
    // on where the tap landed.
    activateGridSelection(channels, gridChannelIndex, epgByChannel, gridSelectedTime, now, currentIndex, catchUpForIndex, catchUpProgram, epgGridOpen)
}
