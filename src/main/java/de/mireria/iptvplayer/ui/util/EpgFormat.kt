package de.mireria.iptvplayer.ui.util

import java.text.SimpleDateFormat
import java.util.Locale

/** Uhrzeit als "HH:mm" in der Standard-Zeitzone für EPG-Zeilen. */
fun formatEpgTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(millis)
