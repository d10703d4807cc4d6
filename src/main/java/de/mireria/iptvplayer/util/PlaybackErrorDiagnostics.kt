/*
 * Keeps an observable, in-memory history of playback errors and, once init has run, mirrors it as
 * a JSON list in SharedPreferences. init loads the saved list, record appends with deduplication
 * and a size cap, and reset clears both memory and storage. Before init, record and reset change
 * only the in-memory flow.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Laufzeit-Diagnose für Wiedergabefehler. */
object PlaybackErrorDiagnostics {

    private const val KEY_EVENTS = "events"
    // Es bleiben nur die letzten 30 Fehler erhalten.
    private const val MAX_EVENTS = 30

    private val json = Json { ignoreUnknownKeys = true }

    private val _events = MutableStateFlow<List<PlaybackErrorEvent>>(emptyList())
    val events: StateFlow<List<PlaybackErrorEvent>> = _events.asStateFlow()

    // Persistenz: Mit init(context) werden Events in SharedPreferences gespeichert und beim Start
    // wiederhergestellt.
    private var prefs: android.content.SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences("playback_error_diagnostics", Context.MODE_PRIVATE)
        // With nothing saved, the current in-memory list stays as it is.
        val saved = prefs?.getString(KEY_EVENTS, null) ?: return
        // Corrupt or incompatible JSON yields an empty list instead of an exception.
        _events.value = runCatching {
            json.decodeFromString(ListSerializer(PlaybackErrorEvent.serializer()), saved)
        }.getOrDefault(emptyList())
    }

    fun record(event: PlaybackErrorEvent) {
        // Ein Fehler mit gleichem Namen und gleichem Code wie der letzte Eintrag wird innerhalb
        // von 60 s nicht erneut gespeichert.
        val last = _events.value.lastOrNull()
        // Only the last entry is compared. For example, the same name and code at 10_000 and
        // 50_000 ms differ by 40_000 ms, so the second is dropped. A different error in between
        // lets the repeat through.
        if (last != null && last.itemName == event.itemName &&
            last.errorCode == event.errorCode &&
            (event.atMs - last.atMs) < 60_000L) return
        // With 30 entries already stored, appending makes 31, and takeLast drops the oldest.
        val newList = (_events.value + event).takeLast(MAX_EVENTS)
        _events.value = newList
        prefs?.edit()
            ?.putString(KEY_EVENTS, json.encodeToString(ListSerializer(PlaybackErrorEvent.serializer()), newList))
            ?.apply()
    }

    fun reset() {
        _events.value = emptyList()
        prefs?.edit()?.remove(KEY_EVENTS)?.apply()
    }
}
