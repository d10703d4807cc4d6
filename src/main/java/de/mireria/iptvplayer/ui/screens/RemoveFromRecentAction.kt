/*
 * Removes one series from the recent list and records which tile should get focus next, which id
 * was removed, and a message to show.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.mireria.iptvplayer.data.model.SeriesItem

class RemoveFromRecentAction(
    private val index: Int,
    private val series: SeriesItem,
    private val remove: (SeriesItem) -> Unit,
    private val visible: State<List<SeriesItem>>,
    private val nachLoeschenId: MutableState<String?>,
    private val geloeschteId: MutableState<String?>,
    private val feedback: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Nach dem Löschen bekommt der nächste Eintrag den Fokus,
        // sonst der vorige.
        val nach = visible.value.getOrNull(index + 1)?.seriesId
            ?: visible.value.getOrNull(index - 1)?.seriesId
        // The neighbor is read before remove runs: for the last of three items (index 2), index 3
        // is absent, so index 1's id is used; a sole item gives null.
        nachLoeschenId.value = nach
        geloeschteId.value = series.seriesId
        remove(series)
        feedback.value = "Aus dem Verlauf entfernt"
    }
}
