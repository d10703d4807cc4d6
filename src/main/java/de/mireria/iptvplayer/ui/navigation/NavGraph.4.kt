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
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.VodUiState
import de.mireria.iptvplayer.ui.screens.FavoritesEditScreen
import de.mireria.iptvplayer.ui.screens.SortierEditor
import de.mireria.iptvplayer.ui.screens.SortierEintrag
import kotlinx.coroutines.flow.flowOf

// Composables of the navigation graph that edit the favourite lists.

@Composable
internal fun NavBackStackEntry.FavoritesEditEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    currentLine: MutableState<Line?>,
    editingExtraListIndex: MutableState<Int>,
    extraListNames: State<List<String>>,
    animatedScope: AnimatedContentScope,
) {
    val line = currentLine.value
    val listIndex = editingExtraListIndex.value
    val channelsState = viewModel.channelsState.collectAsState().value
    // Keyed on line id and list index so the flow is rebuilt when either changes; with no line it
    // falls back to an empty flow, and until the first emission the list is empty.
    val extraFavorites by remember(line?.id, listIndex) {
        line?.let { viewModel.extraFavoritesFor(it.id, listIndex) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // While channels are not loaded the editor gets an empty list rather than waiting.
    val channels =
        (channelsState as? ChannelsUiState.Loaded)?.channels ?: emptyList()
    // An index past the known names, or no names yet, falls back to the generic "Liste" title.
    val defaultName = extraListNames.value.getOrNull(listIndex) ?: "Liste"
    FavoritesEditScreen(
        channels = channels,
        favoriteKeys = extraFavorites,
        onSave = { updated ->
            line?.let { viewModel.reorderExtraFavorites(it.id, updated, listIndex) }
        },
        onBack = { navController.popBackStack() },
        title = "$defaultName bearbeiten",
    )
}

@Composable
internal fun NavBackStackEntry.MediaFavoritesEntry(
    viewModel: AppViewModel,
    navController: NavHostController,
    currentLine: MutableState<Line?>,
    mediaFavoritesType: MutableState<String>,
    animatedScope: AnimatedContentScope,
) {
    val line = currentLine.value
    val type = mediaFavoritesType.value
    // Any type other than "series" is treated as films.
    val isSeries = type == "series"
    // Rebuilt when the line or the media kind changes, so switching between series and films never
    // shows the other kind's favourites.
    val favorites by remember(line?.id, isSeries) {
        line?.let {
            if (isSeries) viewModel.seriesFavoritesFor(it.id) else viewModel.vodFavoritesFor(it.id)
        } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val vodState = viewModel.vodState.collectAsState().value
    val seriesState = viewModel.seriesState.collectAsState().value
    // Favorisierte, geladene Einträge ermitteln.
    val eintraege = remember(favorites, vodState, seriesState, isSeries) {
        // A set keeps the per-item membership check cheap for large catalogues.
        val favSet = favorites.toSet()
        if (isSeries) {
            val items = (seriesState as? SeriesUiState.Loaded)?.items ?: emptyList()
            items.filter { it.seriesId in favSet }
                .map { SortierEintrag(it.seriesId, it.name, it.logoUrl) }
        } else {
            val items = (vodState as? VodUiState.Loaded)?.items ?: emptyList()
            items.filter { it.vodId in favSet }
                .map { SortierEintrag(it.vodId, it.name, it.logoUrl) }
        }
    }
    SortierEditor(
        eintraege = eintraege,
        favoriteKeys = favorites,
        onSave = { reorderMediaFavoritesAction(line, viewModel, isSeries, it) },
        onBack = { navController.popBackStack() },
        title = if (isSeries) "Serien-Favoriten sortieren" else "Film-Favoriten sortieren",
        wasVerschoben = if (isSeries) "Serie" else "Film",
        leerText = if (isSeries) "Noch keine Serien-Favoriten" else "Noch keine Film-Favoriten",
        nurBekannte = false,
    )
}

/**
 * Does nothing when no line is selected; otherwise maps the flag back to the "series" or "vod"
 * type string.
 */
private fun reorderMediaFavoritesAction(
    line: Line?,
    viewModel: AppViewModel,
    isSeries: Boolean,
    new: List<String>,
) {
    line?.let {
        viewModel.reorderMediaFavorites(it.id, new, if (isSeries) "series" else "vod")
    }
}
