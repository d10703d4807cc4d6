package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.VodUiState

// Starts browsing for the current line; once ready, selects the tab and opens the browse screen.
internal fun enterMedia(
    viewModel: AppViewModel,
    currentLine: MutableState<Line?>,
    navController: NavHostController,
    selectedTab: MutableState<MediaTab>,
    tab: MediaTab,
) {
    // With no current line the call returns early, so nothing is entered, the tab stays as it is
    // and no navigation happens.
    val line = currentLine.readCurrentLine() ?: return
    viewModel.enterBrowsing(line) {
        selectedTab.selectTab(tab)
        // Navigation runs inside the callback, so the browse screen opens only after enterBrowsing
        // signals it is ready and the tab is already selected.
        navController.navigate("browse")
    }
}

internal fun MutableState<Line?>.readCurrentLine(): Line? = value

private fun MutableState<MediaTab>.selectTab(tab: MediaTab) {
    value = tab
}

// --- Start-Sprung (siehe [LauncherSprung]). ---

internal fun State<LauncherSprung.Ziel>.readLauncherAuftrag(): LauncherSprung.Ziel = value

internal fun MutableState<Boolean>.readSprungLaeuft(): Boolean = value

/**
 * This flag marks whether a launcher jump is in progress.
 */
internal fun MutableState<Boolean>.setSprungLaeuft(running: Boolean) {
    value = running
}

internal fun State<ChannelsUiState>.readSprungKanaele(): ChannelsUiState = value

internal fun State<List<String>?>.readSprungFavoriten(): List<String>? = value

/**
 * This accessor reads the state's current value on each call instead of holding a copy.
 */
internal fun State<VodUiState>.readVodStateForRefresh(): VodUiState = value

internal fun State<SeriesUiState>.readSeriesStateForRefresh(): SeriesUiState = value
