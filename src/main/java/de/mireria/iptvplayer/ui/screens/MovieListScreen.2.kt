package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.ui.components.SearchAndSortBar
import de.mireria.iptvplayer.ui.components.SortMode
import de.mireria.iptvplayer.ui.components.fuzzyContains
import de.mireria.iptvplayer.ui.components.sortedByMode

@Composable
fun MovieListScreen(
    items: List<VodItem>,
    initialSortMode: SortMode,
    onSortModeChanged: (SortMode) -> Unit,
    modifier: Modifier = Modifier,
    explicitOrder: List<String>? = null,
    nurMitSuchbegriff: Boolean = false,
) {
    var nachLoeschenId by remember { mutableStateOf<String?>(null) }
    var geloeschteId by remember { mutableStateOf<String?>(null) }
    var previewedMovie by remember { mutableStateOf<VodItem?>(null) }
    var detail by remember { mutableStateOf<VodDetail?>(null) }
    var selectedMovie by remember { mutableStateOf<VodItem?>(null) }
    var downloadFeedback by remember { mutableStateOf<String?>(null) }
    var clearArmed by remember { mutableStateOf(false) }
    var recentNotice by remember { mutableStateOf<String?>(null) }
    var searchQuery by remember { mutableStateOf("") }
    var handySuche by remember { mutableStateOf(false) }
    // Seeded once from initialSortMode; a later change of that parameter does not reset the local
    // choice.
    var sortMode by remember { mutableStateOf(initialSortMode) }

    BoxWithConstraints(modifier = modifier) {
        val categoryItemsState = rememberUpdatedState(items)
        val categoryItems by categoryItemsState

        // Keyed on the State holder from rememberUpdatedState, not on items, so a new items list
        // keeps the same derivedStateOf and is re-read through the state instead of rebuilding the
        // block.
        val visible by remember(categoryItemsState, explicitOrder, nurMitSuchbegriff) {
            derivedStateOf {
                // Ohne Suchbegriff bleibt die Liste leer, wenn nur Treffer gezeigt werden sollen.
                val searched =
                    if (nurMitSuchbegriff && searchQuery.isBlank()) {
                        emptyList()
                    } else {
                        categoryItemsState.value.filter { fuzzyContains(it.name, searchQuery) }
                    }
                // When explicitOrder is set, sortMode is ignored for the visible list, though the
                // bar still shows and reports it.
                if (explicitOrder != null) {
                    // Vorgegebene Reihenfolge: sortiert nach der Position der Id in explicitOrder.
                    val position = explicitOrder.withIndex().associate { (index, id) -> id to index }
                    // Ids missing from explicitOrder sort after all listed ones at Int.MAX_VALUE;
                    // sortedBy is stable, so those keep their filtered order, and a duplicate id
                    // in explicitOrder takes its last index.
                    searched.sortedBy { position[it.id] ?: Int.MAX_VALUE }
                } else {
                    sortedByMode(searched, sortMode, { it.name }, { it.addedAt })
                }
            }
        }

        SearchAndSortBar(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
            sortMode = sortMode,
            onSortModeChange = {
                sortMode = it
                onSortModeChanged(it)
            },
        )
    }
}
