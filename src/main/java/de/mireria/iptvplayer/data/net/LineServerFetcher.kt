/*
 * Fetches the line list from the update server on the IO dispatcher and turns each JSON object
 * into a Line. A non-2xx status throws IOException before the body is read. Array elements that
 * are not objects are skipped, and so are entries whose id is missing or blank.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Line
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holt die Line-Liste vom lokalen Update-Server (`GET /api/lines`).
 *
 * Das Antwortformat: JSON-Array
 * `[{"id","name","host","username","password"}, ...]`.
 */
object LineServerFetcher {

    /** Wirft bei Netzwerkfehlern oder HTTP-Status außerhalb 2xx. */
    suspend fun fetchLines(): List<Line> = withContext(Dispatchers.IO) {
        val url = "${UpdateServerConfig.BASE_URL}/api/lines"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 8_000
            requestMethod = "GET"
            setRequestProperty("X-API-Key", "")
        }
        // Reading responseCode sends the request; a 404, for example, throws below with "HTTP 404"
        // in the message.
        val status = connection.responseCode
        if (status !in 200..299) {
            throw IOException("Update-Server antwortete mit HTTP $status")
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val array = JSONArray(body)
        (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            // optString yields an empty string for a missing key, so the blank check drops entries
            // without an id, while the other missing fields become empty strings.
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Line(
                id = id,
                name = obj.optString("name"),
                host = obj.optString("host"),
                username = obj.optString("username"),
                password = obj.optString("password"),
            )
        }
    }
}
