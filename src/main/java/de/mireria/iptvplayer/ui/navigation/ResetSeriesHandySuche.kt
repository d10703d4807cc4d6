/*
 * Clears the seriesHandySucheStart flag by setting the shared state to false.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState

suspend fun resetSeriesHandySuche(seriesHandySucheStart: MutableState<Boolean>) {
    seriesHandySucheStart.value = false
}
