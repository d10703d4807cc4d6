/*
 * Handles each menu key press from a flow in two steps: a chosen target is cleared first, and the
 * next press then opens the options menu with its highlight reset.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.ui.util.FavoritenZiele
import kotlinx.coroutines.flow.FlowCollector

/** Hebt eine gewählte Zielauswahl auf oder öffnet sonst das Optionsmenü. */
internal class OptionsMenuKeyCollector(
    private val gewaehltesZiel: MutableState<FavoritenZiele.Ziel?>,
    private val optionsOpen: MutableState<Boolean>,
    private val optionsHighlight: MutableIntState
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // While the menu is open, a chosen target is kept and the menu stays open.
        if (gewaehltesZiel.value != null && !optionsOpen.value) {
            gewaehltesZiel.value = null
        } else {
            optionsHighlight.intValue = 0
            optionsOpen.value = true
        }
    }
}
