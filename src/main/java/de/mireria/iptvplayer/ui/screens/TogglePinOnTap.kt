package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import de.mireria.iptvplayer.data.model.Channel

/** Pinnt/entpinnt den selektierten Sender per Tap. */
internal suspend fun PointerInputScope.togglePinOnTap(
    selectedIndex: Int,
    onTogglePin: (Channel) -> Unit,
    channels: List<Channel>,
) = detectTapGestures(onTap = { epgGuideTogglePinAt(onTogglePin, channels, selectedIndex) })
