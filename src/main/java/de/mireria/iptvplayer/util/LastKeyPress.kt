package de.mireria.iptvplayer.util

/** Ein Tastendruck zur Anzeige im „Letzte Taste"-Diagnosefeld. */
data class LastKeyPress(val keyCode: Int, val keyName: String)
