/*
 * Clears the vodHandySucheStart flag by setting the shared state to false.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState

suspend fun resetVodHandySuche(vodHandySucheStart: MutableState<Boolean>) {
    vodHandySucheStart.value = false
}
