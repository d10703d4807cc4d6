/*
 * The record menu is closed, showing options, or entering a time; the sealed type lets a when over
 * these states be exhaustive.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.Immutable

@Immutable
sealed interface RecordMenuState {
    @Immutable data object Closed : RecordMenuState

    @Immutable data object Options : RecordMenuState

    @Immutable data object EnteringTime : RecordMenuState
}
