/*
 * Connects once to a line after the list has loaded, then opens the media type screen from the
 * view model's connect callback.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel

internal fun autoConnectFirstLine(
    viewModel: AppViewModel,
    autoConnectAttempted: MutableState<Boolean>,
    lines: State<List<Line>>,
    lastLineId: State<String?>,
    currentLine: MutableState<Line?>,
    navController: NavHostController,
) {
    if (autoConnectAttempted.value || lines.value.isEmpty()) return

    // Set before connecting so later calls return early; with lines [a, b] and lastLineId b it
    // picks b, and with an unknown id it picks a.
    autoConnectAttempted.value = true
    // Prefer the last used line, otherwise fall back to the first one
    val line = lines.value.firstOrNull { it.id == lastLineId.value } ?: lines.value.first()
    currentLine.value = line
    viewModel.connectToLine(line) {
        navController.navigate("media_type")
    }
}
