package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.mireria.iptvplayer.data.model.VodItem

/**
 * Removes one movie from the history and decides where focus lands afterwards.
 */
class RemoveFromHistoryAction(
    private val index: Int,
    private val movie: VodItem,
    private val remove: (VodItem) -> Unit,
    private val visible: State<List<VodItem>>,
    private val nachLoeschenId: MutableState<String?>,
    private val geloeschteId: MutableState<String?>,
    private val recentNotice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The list is read before removal so neighbours are found at their current positions.
        val current = visible.value
        // Focus moves to the next tile, or to the previous one when the last tile is removed.
        nachLoeschenId.value = current.getOrNull(index + 1)?.vodId ?: current.getOrNull(index - 1)?.vodId
        // The focus target and the removed id are recorded before remove runs, so both are set
        // when the list changes.
        geloeschteId.value = movie.vodId
        remove(movie)
        recentNotice.value = "Aus dem Verlauf entfernt"
    }
}
