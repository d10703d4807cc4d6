package de.mireria.iptvplayer.data.repository

import android.content.Context
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the VOD / series catalogs as JSON files, keyed by line id.
 * Errors / corrupt files simply read back as null; write errors are ignored.
 */
class CatalogCacheRepository(private val context: Context) {

    @Serializable
    data class CachedVod(
        val items: List<VodItem>,
        val categoryCounts: Map<String, Int>,
        val filter: Set<String>,
        val savedAt: Long,
    )

    @Serializable
    data class CachedSeries(
        val items: List<SeriesItem>,
        val categoryCounts: Map<String, Int>,
        val filter: Set<String>,
        val savedAt: Long,
    )

    /**
     * Extra fields in an older or newer file are ignored rather than failing the whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * mkdirs runs on every lookup so a deleted cache directory is recreated before the next write.
     */
    private fun dir(): File =
        File(context.filesDir, "catalog_cache").apply { mkdirs() }

    /** The cached VOD catalog for [lineId], or null if none/unreadable. */
    suspend fun readVod(lineId: String): CachedVod? = withContext(Dispatchers.IO) {
        // A missing file and one that fails to decode both give null, so callers cannot tell
        // "never saved" from "corrupt"; unknown keys are skipped, missing required fields are not.
        vodFile(lineId).takeIf { it.exists() }?.let { f ->
            runCatching { json.decodeFromString<CachedVod>(f.readText()) }.getOrNull()
        }
    }

    /** The cached series catalog for [lineId], or null if none/unreadable. */
    suspend fun readSeries(lineId: String): CachedSeries? = withContext(Dispatchers.IO) {
        seriesFile(lineId).takeIf { it.exists() }?.let { f ->
            runCatching { json.decodeFromString<CachedSeries>(f.readText()) }.getOrNull()
        }
    }

    suspend fun saveVod(lineId: String, cached: CachedVod) {
        withContext(Dispatchers.IO) {
            // writeText truncates before writing, so a failure midway can leave a partial file
            // that later reads back as null.
            runCatching { vodFile(lineId).writeText(json.encodeToString(cached)) }
        }
    }

    suspend fun saveSeries(lineId: String, cached: CachedSeries) {
        withContext(Dispatchers.IO) {
            runCatching { seriesFile(lineId).writeText(json.encodeToString(cached)) }
        }
    }

    /**
     * lineId goes into the file name unchanged; two ids differing only in characters the file
     * system treats alike share one file.
     */
    private fun vodFile(lineId: String) = File(dir(), "vod_$lineId.json")
    private fun seriesFile(lineId: String) = File(dir(), "series_$lineId.json")
}
