package de.mireria.iptvplayer.util

import android.view.KeyEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hält den zuletzt aufgezeichneten Tastendruck für die Diagnoseanzeige.
 * Liest nur mit und beeinflusst die Navigation nicht.
 */
object KeyDiagnostics {

    private val _lastKeyPress = MutableStateFlow<LastKeyPress?>(null)
    val lastKeyPress: StateFlow<LastKeyPress?> = _lastKeyPress.asStateFlow()

    /** Zeichnet einen Tastendruck auf ([keyName] standardmäßig aus dem Tastencode). */
    fun record(keyCode: Int, keyName: String = KeyEvent.keyCodeToString(keyCode)) {
        // StateFlow passes on only changed values, so the same key pressed twice in a row yields
        // an equal LastKeyPress and observers are not notified again.
        _lastKeyPress.value = LastKeyPress(keyCode = keyCode, keyName = keyName)
    }
}
