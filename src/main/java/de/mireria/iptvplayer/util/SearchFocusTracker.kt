/*
 * Holds one app-wide flag telling whether the search bar has focus. setFocused writes it, and
 * collectors see only the latest value.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Globaler Fokus-Zustand der Suchleiste. */
object SearchFocusTracker {
    private val _isFocused = MutableStateFlow(false)
    val isFocused: StateFlow<Boolean> = _isFocused.asStateFlow()

    fun setFocused(focused: Boolean) { _isFocused.value = focused }
}
