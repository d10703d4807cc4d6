package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import de.mireria.iptvplayer.data.model.Line
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.dataStore by preferencesDataStore("lines")

class LineRepository(private val context: Context) {

    private val linesKey = stringPreferencesKey("lines_json")
    private val lastLineIdKey = stringPreferencesKey("last_line_id")

    /**
     * Unknown fields in stored JSON are ignored, so decoding survives extra keys.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A missing key or JSON that fails to decode both yield an empty list, so one corrupt value
     * reads as no lines rather than an error.
     */
    val lines: Flow<List<Line>> = context.dataStore.data.map { prefs ->
        prefs[linesKey]?.let { runCatching { json.decodeFromString<List<Line>>(it) }.getOrDefault(emptyList()) }
            ?: emptyList()
    }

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
        // Read and write run as two separate DataStore operations, so concurrent adds or removes
        // can overwrite each other.
        val current = currentLines()
        saveAll(current + line)
    }

    suspend fun removeLine(id: String) {
        val current = currentLines()
        saveAll(current.filter { it.id != id })
    }

    /** Merge server lines with local lines (server is source-of-truth per line id). */
    suspend fun syncFromServer(serverLines: List<Line>) {
        // Keyed by id, so a server line replaces the local line with the same id and local-only
        // lines are kept; order follows the local list, with new server ids appended.
        val current = currentLines().associateBy { it.id }.toMutableMap()
        serverLines.forEach { current[it.id] = it }
        saveAll(current.values.toList())
    }

    private suspend fun currentLines(): List<Line> = lines.first()

    private suspend fun saveAll(lines: List<Line>) {
        context.dataStore.edit { it[linesKey] = json.encodeToString(lines) }
    }
}
