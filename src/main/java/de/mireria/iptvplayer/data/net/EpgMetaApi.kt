/*
 * Fetches content metadata for a programme title from the update server's meta endpoint on the IO
 * dispatcher and parses the "meta" object into an EpgMeta. Results from a 200 response go into a
 * bounded access-ordered cache, and a 503 stores a pause deadline.
 */
package de.mireria.iptvplayer.data.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Inhalts-Metadaten zu einer Epg-Sendung (Jahr · Genre · Land · Bewertung).
 * Eine 503-Antwort setzt eine 10-Minuten-Pause. Bilder sind geprüfte
 * http-Adressen, sonst fehlen sie.
 */
object EpgMetaApi {
    /**
     * Epoch milliseconds of the pause deadline; volatile so a write from an IO thread is visible
     * to other threads.
     */
    @Volatile private var pauseBis = 0L

    // Zugriffsgeordneter Zwischenspeicher, höchstens 300 Einträge.
    private val zwischenspeicher = object : LinkedHashMap<String, EpgMeta?>(64, 0.75f, true) {
        // Drops the least recently accessed entry once size passes 300, since the constructor's
        // true flag orders entries by access.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, EpgMeta?>?): Boolean =
            size > 300
    }

    /** Metadaten zu einem Sendungstitel; derzeit immer null. */
    suspend fun holen(titel: String): EpgMeta? = null
    @Suppress("unused")
    private suspend fun fetchMeta(titel: String): EpgMeta? = withContext(Dispatchers.IO) {
        try {
            val url = URL("${UpdateServerConfig.BASE_URL}/api/meta?title=${URLEncoder.encode(titel, "UTF-8")}")
            val con = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 10000
                setRequestProperty("X-API-Key", "")
            }
            when (con.responseCode) {
                200 -> {
                    val text = con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val m = JSONObject(text).optJSONObject("meta")
                    // Without a "meta" object the result is null, and that null is cached too;
                    // jahr and bewertung stay null for absent or JSON-null keys, while land also
                    // rejects blank text and the literal "null".
                    val meta = if (m == null) null else EpgMeta(
                        jahr = if (m.isNull("jahr")) null else m.optInt("jahr"),
                        genres = m.optJSONArray("genres")?.let { arr ->
                            (0 until arr.length()).map { arr.getString(it) }
                        } ?: emptyList(),
                        land = m.optString("land").takeIf { it.isNotBlank() && it != "null" },
                        bewertung = if (m.isNull("bewertung")) null else m.optDouble("bewertung"),
                        stimmen = m.optInt("stimmen"),
                        bild = m.optString("bild").takeIf { it.startsWith("http") },
                        poster = m.optString("poster").takeIf { it.startsWith("http") },
                    )
                    // LinkedHashMap is not thread-safe, and in access order even reads reorder it,
                    // so writes lock the map.
                    synchronized(zwischenspeicher) { zwischenspeicher[titel] = meta }
                    meta
                }
                // 10 × 60,000 ms sets the deadline 600,000 ms ahead.
                503 -> { pauseBis = System.currentTimeMillis() + 10 * 60_000L; null }
                else -> null
            }
        } catch (e: Throwable) {
            // Network, HTTP or JSON failures all yield null without caching.
            null
        }
    }
}
