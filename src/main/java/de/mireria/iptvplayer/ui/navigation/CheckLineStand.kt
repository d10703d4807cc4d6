package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel

/** Lässt den Stand der aktuellen Line prüfen, sofern eine gewählt ist. */
suspend fun checkLineStand(currentLine: MutableState<Line?>, viewModel: AppViewModel) {
    // The stand is checked only when a line is chosen; otherwise nothing happens.
    currentLine.value?.let { viewModel.pruefeLineStand(it) }
}
