package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram

/** Aktiviert den selektierten Sender per Tap. */
internal suspend fun PointerInputScope.selectChannelOnTap(
    selectedIndex: Int,
    channels: List<Channel>,
    epgByChannel: Map<String, List<EpgProgram>>,
    selectedTime: MutableLongState,
    onChannelSelected: (Int, List<Channel>, EpgProgram?) -> Unit,
    now: MutableLongState,
) = detectTapGestures(onTap = { epgGuideActivate(selectedIndex, channels, epgByChannel, selectedTime, onChannelSelected, now) })
