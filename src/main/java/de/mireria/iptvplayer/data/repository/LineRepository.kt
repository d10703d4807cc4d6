/*
 * Keeps the user's lines as one JSON string in a preferences DataStore, along with the id of the
 * last-used line. Both flows re-read the store on every change. Every write to the list goes
 * through saveAll, which decodes the stored list, applies a change and encodes the result inside a
 * single edit. JSON that is missing or cannot be read counts as an empty list, so the next write
 * replaces it.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import de.mireria.iptvplayer.data.model.Line
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * This top-level delegate gives one DataStore for the file "lines", and both keys below live in
 * it.
 */
private val Context.dataStore by preferencesDataStore("lines")

class LineRepository(private val context: Context) {

    private val linesKey = stringPreferencesKey("lines_json")
    private val lastLineIdKey = stringPreferencesKey("last_line_id")

    // With unknown keys ignored, stored entries that have extra fields still decode instead of
    // falling back to an empty list.
    private val json = Json { ignoreUnknownKeys = true }

    val lines: Flow<List<Line>> = context.dataStore.data.map { prefs -> decode(prefs) }

    private fun decode(prefs: Preferences): List<Line> =
        prefs[linesKey]?.let { runCatching { json.decodeFromString<List<Line>>(it) }.getOrDefault(emptyList()) }
            ?: emptyList()

    // Emits null until setLastLineId has stored a value.
    val lastLineId: Flow<String?> = context.dataStore.data.map { prefs -> prefs[lastLineIdKey] }

    suspend fun setLastLineId(id: String) {
        context.dataStore.edit { it[lastLineIdKey] = id }
    }

    suspend fun addLine(name: String, host: String, username: String, password: String) {
        val line = Line(
            id = UUID.randomUUID().toString(),
            name = name,
            host = host,
            username = username,
            password = password
        )
        // Read and write run in one DataStore edit, so concurrent adds, removes and syncs do not
        // overwrite each other.
        saveAll { current -> current + line }
    }

    suspend fun removeLine(id: String) {
        saveAll { current -> current.filter { it.id != id } }
    }

    /** Merge server lines with local lines (server is source-of-truth per line id). */
    suspend fun syncFromServer(serverLines: List<Line>) {
        // Local [A, B] merged with server [B', C] gives [A, B', C]: lines found only locally stay,
        // and a replaced line keeps its place.
        saveAll { lines ->
            val current = lines.associateBy { it.id }.toMutableMap()
            serverLines.forEach { current[it.id] = it }
            current.values.toList()
        }
    }

    private suspend fun saveAll(change: (List<Line>) -> List<Line>) {
        // The change runs on the list decoded from the same preferences that this edit writes
        // back.
        context.dataStore.edit { it[linesKey] = json.encodeToString(change(decode(it))) }
    }
}
