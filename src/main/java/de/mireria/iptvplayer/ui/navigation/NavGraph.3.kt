package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.AufnahmeDatei
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.data.repository.applyCategoryOrder
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.VodUiState
import de.mireria.iptvplayer.ui.screens.CategoryOrderScreen
import de.mireria.iptvplayer.ui.screens.FavoritesListNameScreen
import de.mireria.iptvplayer.ui.util.AufnahmeListe
import kotlinx.coroutines.flow.flowOf

@Composable
internal fun AnimatedContentScope.favoritesListNameEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    extraListNames: State<List<String>>,
    editingExtraListIndex: MutableState<Int>,
    backStackEntry: NavBackStackEntry,
) {
    val names = extraListNamesValue(extraListNames)
    val index = editingExtraListIndexValue(editingExtraListIndex)
    // Name der bearbeiteten Zusatzliste oder leer, wenn der Index außerhalb liegt.
    val currentName = if (index >= 0 && index < names.size) names[index] else ""
    // The callback is stable across recompositions; the edited index is read at save time, not
    // captured here.
    val onSave = remember(viewModel, navController) {
        { newName: String -> saveFavoritesListName(viewModel, navController, editingExtraListIndex, newName) }
    }
    FavoritesListNameScreen(currentName, onSave)
}

private fun saveFavoritesListName(
    viewModel: AppViewModel,
    navController: NavHostController,
    editingExtraListIndex: MutableState<Int>,
    pendingName: String,
) {
    // Save before popping, because the index state may change once this entry leaves the back
    // stack.
    viewModel.setExtraFavoritesListName(editingExtraListIndexValue(editingExtraListIndex), pendingName)
    navController.popBackStack()
}

internal fun playRecording(
    navController: NavHostController,
    playerChannels: MutableState<List<Channel>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    file: AufnahmeDatei,
) {
    // A recording plays as a one-item list, so the start index is always 0.
    setPlayerChannels(playerChannels, listOf(
        Channel(
            null,
            AufnahmeListe.titelAusDatei(file.name),
            null,
            file.folder,
            RecordingApi.abspielAdresse(file),
        ),
    ))
    setPlayerStartIndex(playerStartIndex, 0)
    // Recordings are not live, and series and catch-up context are cleared so nothing from the
    // previous playback carries over.
    setPlayerIsLive(playerIsLive, false)
    setPlayerSeriesId(playerSeriesId, null)
    // Eigener Inhaltsschlüssel je Datei (über den Pfad).
    setPlayerContentKeys(playerContentKeys, listOf("aufnahme_${file.path}"))
    setPlayerCatchUpProgram(playerCatchUpProgram, null)
    // All player state is set before navigating, so the player screen reads the new values on
    // entry.
    navController.navigate("player")
}

@Composable
internal fun AnimatedContentScope.categoryOrderEntry(
    viewModel: de.mireria.iptvplayer.ui.AppViewModel,
    currentLine: MutableState<Line?>,
    selectedTab: MutableState<MediaTab>,
    backStackEntry: NavBackStackEntry,
) {
    val line = currentLineValue(currentLine)
    val channelsState = viewModel.channelsState.collectAsState()
    val vodState = viewModel.vodState.collectAsState()
    val seriesState = viewModel.seriesState.collectAsState()
    // Gespeicherte Reihenfolge und Sichtbarkeitsfilter der Gruppen für Linie und Bereich.
    val orderFlow = remember(line?.id, selectedTabValue(selectedTab)) {
        // Both branches yield an empty-list flow when no line is selected or no order is stored.
        // Remembering keyed on line id and tab keeps collection from restarting on every
        // recomposition.
        if (line != null) viewModel.categoryOrderFor(line.id, selectedTab.value.storageKey) ?: flowOf(emptyList()) else flowOf(emptyList())
    }
    val orderedNames by orderFlow.collectAsState(initial = emptyList<String>())
    val rulesFlow = remember(line?.id, selectedTabValue(selectedTab)) {
        if (line != null) viewModel.categoryFilterFor(line.id, selectedTab.value.storageKey) ?: flowOf(emptySet<String>()) else flowOf(emptySet<String>())
    }
    val rules by rulesFlow.collectAsState(initial = emptySet<String>())
    // Gruppentitel der geladenen Liste des gewählten Bereichs, ohne Duplikate.
    val groupTitles: List<String> = when (selectedTab.value) {
        // Any state other than Loaded, such as loading or error, yields no groups.
        MediaTab.LIVE -> channelsValue(channelsState).let { if (it is ChannelsUiState.Loaded) it.channels.map { c -> c.groupTitle } else emptyList() }
        MediaTab.VOD -> vodValue(vodState).let { if (it is VodUiState.Loaded) it.items.map { i -> i.groupTitle } else emptyList() }
        MediaTab.SERIES -> seriesValue(seriesState).let { if (it is SeriesUiState.Loaded) it.items.map { s -> s.groupTitle } else emptyList() }
    }
    // Duplicates collapse to one entry each, so a group shared by many items is listed once.
    val allGroups = groupTitles.distinct()
    // Nur sichtbare Gruppen (leerer Filter bedeutet alle), alphabetisch sortiert.
    val visibleGroups = allGroups.filter { rules.isEmpty() || rules.contains(it) }.sorted()
    // Stored order is applied over the alphabetical visible list; the identity selector means
    // group names are their own keys.
    val categories = applyCategoryOrder(visibleGroups, orderedNames) { it }
    val title = when (selectedTab.value) {
        MediaTab.LIVE -> "Gruppen - Live-TV"
        MediaTab.VOD -> "Gruppen - Filme"
        MediaTab.SERIES -> "Gruppen - Serien"
    }
    // The displayed list is passed along so a move is computed against exactly what the user sees.
    // With no line, moves do nothing.
    CategoryOrderScreen(title, categories) { name, up ->
        if (line != null) viewModel.moveCategory(line.id, selectedTab.value.storageKey, categories, name, up)
    }
}

private fun channelsValue(s: State<ChannelsUiState>): ChannelsUiState = s.value
private fun vodValue(s: State<VodUiState>): VodUiState = s.value
private fun seriesValue(s: State<SeriesUiState>): SeriesUiState = s.value

// Leser und Schreiber der Zustände, in der Form der übrigen Helfer dieser Datei.
private fun extraListNamesValue(s: State<List<String>>): List<String> = s.value
private fun editingExtraListIndexValue(s: MutableState<Int>): Int = s.value
private fun currentLineValue(s: MutableState<Line?>): Line? = s.value
private fun selectedTabValue(s: MutableState<MediaTab>): MediaTab = s.value
private fun <T> setPlayerChannels(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerStartIndex(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerIsLive(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerSeriesId(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerContentKeys(s: MutableState<T>, v: T) { s.value = v }
private fun <T> setPlayerCatchUpProgram(s: MutableState<T>, v: T) { s.value = v }
