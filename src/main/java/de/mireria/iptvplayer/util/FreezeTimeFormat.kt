package de.mireria.iptvplayer.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formatiert den Zeitstempel eines Freeze-Ereignisses. */
fun formatFreezeTime(atMs: Long): String =
    SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(atMs))
