package de.mireria.iptvplayer.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formatiert den Zeitstempel eines Diagnose-Ereignisses (Absturz, Wiedergabefehler, Hänger). */
fun formatDiagnosticTime(atMs: Long): String =
    SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(atMs))
