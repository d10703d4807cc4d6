package de.mireria.iptvplayer.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Lokale Mitschrift von Streaming-Haengern zur Ursachensuche.
 *
 * Haelt die letzten [MAX_EVENTS] Ereignisse persistiert und in einem StateFlow.
 */
object FreezeDiagnostics {

    private const val MAX_EVENTS = 30
    private const val PREFS_NAME = "freeze_diagnostics"
    private const val KEY_EVENTS = "events"

    /**
     * With ignoreUnknownKeys, stored JSON that has extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Stays null until init runs; before that, record and reset change only the in-memory list and
     * persist nothing.
     */
    private var prefs: SharedPreferences? = null

    private val _events = MutableStateFlow<List<FreezeEvent>>(emptyList())
    val events: StateFlow<List<FreezeEvent>> = _events.asStateFlow()

    /** Stellt die persistierten Ereignisse wieder her; unlesbare Daten ergeben eine leere Liste. */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        // If nothing is stored, the current list is kept as it is.
        p.getString(KEY_EVENTS, null)?.let { encoded ->
            _events.value = runCatching {
                json.decodeFromString(ListSerializer(FreezeEvent.serializer()), encoded)
            }.getOrElse { emptyList() }
        }
    }

    /** Haengt ein Ereignis an, behaelt nur die letzten [MAX_EVENTS] und speichert sie. */
    fun record(event: FreezeEvent) {
        // Appends at the end and drops from the front, so 30 stored events plus one new one keep
        // events 2 to 31.
        val updated = (_events.value + event).takeLast(MAX_EVENTS)
        _events.value = updated
        prefs?.edit()
            ?.putString(KEY_EVENTS, json.encodeToString(ListSerializer(FreezeEvent.serializer()), updated))
            ?.apply()
    }

    /** Gibt die lokalen Ereignisse frei. */
    fun reset() {
        _events.value = emptyList()
        prefs?.edit()?.remove(KEY_EVENTS)?.apply()
    }
}
