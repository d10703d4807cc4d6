package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.data.repository.WatchedRepository

/**
 * Renders one grid tile, wiring focus targets, preview, selection and optional history removal.
 */
class MovieGridItemContent(
    private val items: List<VodItem>,
    private val favorites: List<String>,
    private val watchedKeys: Set<String>,
    private val nachLoeschenFokus: FocusRequester,
    private val lastSelectedId: String,
    private val restoreFocusRequester: FocusRequester,
    private val topFocusRequester: FocusRequester,
    private val onRemoveFromRecent: ((VodItem) -> Unit)?,
    private val nachLoeschenId: MutableState<String?>,
    private val previewedMovie: MutableState<VodItem?>,
    private val selectedMovie: MutableState<VodItem?>,
    private val visible: State<List<VodItem>>,
    private val geloeschteId: MutableState<String?>,
    private val recentNotice: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        val isFav = item.vodId in favorites
        val isWatched = WatchedRepository.movieKey(item.vodId) in watchedKeys
        // One tile can carry up to three focus requesters: after-delete target, restore target and
        // top of grid.
        val tileMod =
            Modifier
                .then(
                    if (item.vodId == readNachLoeschenId(nachLoeschenId)) {
                        Modifier.focusRequester(
                            nachLoeschenFokus,
                        )
                    } else {
                        Modifier
                    },
                ).then(
                    if (item.vodId ==
                        lastSelectedId
                    ) {
                        Modifier.focusRequester(
                            restoreFocusRequester,
                        )
                    } else {
                        Modifier
                    },
                ).then(if (index == 0) Modifier.focusRequester(topFocusRequester) else Modifier)
        val onFocus =
            remember(item) {
                FocusPreviewHandler(item, previewedMovie)
            }
        val onSelect =
            remember(item) {
                SelectMovieAction(item, selectedMovie)
            }
        // Null when removal is not offered, so the tile gets no remove action.
        val onRemoveFromRecent: (() -> Unit)? =
            onRemoveFromRecent?.let { remove ->
                remember(visible, index, item, remove) {
                    RemoveFromHistoryAction(
                        index,
                        item,
                        remove,
                        visible,
                        nachLoeschenId,
                        geloeschteId,
                        recentNotice,
                    )
                }
            }
        MoviePosterTile(
            movie = item,
            isFavorite = isFav,
            isWatched = isWatched,
            modifier = tileMod,
            onFocus = onFocus,
            onSelect = onSelect,
            onRemoveFromRecent = onRemoveFromRecent,
        )
    }
}
