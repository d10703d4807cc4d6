package de.mireria.iptvplayer

/**
 * Hook für gerätespezifische Fernbedienungstasten.
 *
 * Derzeit gibt es hier keine zusätzlichen Tasten zu verarbeiten. Die Funktion
 * existiert als Andockpunkt für etwaige künftige gerätespezifische Bindungen.
 *
 * @return true wenn die Taste behandelt wurde.
 */
fun handleDeviceSpecificKey(keyCode: Int): Boolean {
    // Keine gerätespezifischen Tasten.
    return false
}
