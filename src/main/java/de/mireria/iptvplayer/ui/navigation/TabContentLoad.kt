package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel

/**
 * Lädt den Inhalt des gewählten Tabs (VOD/Serien) für die Line nach, außer im Bearbeitungsmodus.
 */
internal suspend fun loadTabContent(
    line: Line?,
    viewModel: AppViewModel,
    editMode: MutableState<Boolean>,
    selectedTab: MutableState<MediaTab>,
) {
    // A null line or active edit mode skips loading; the call does not touch the state.
    if (line != null && !isEditMode(editMode)) {
        when (selectedTab.value) {
            MediaTab.VOD -> viewModel.loadVodIfNeeded(line)
            MediaTab.SERIES -> viewModel.loadSeriesListIfNeeded(line)
            // The live tab has no separate load here.
            MediaTab.LIVE -> Unit
        }
    }
}
