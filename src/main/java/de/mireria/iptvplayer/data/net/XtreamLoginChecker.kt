/*
 * Checks a line's credentials with one GET to the player API on the IO dispatcher and maps the
 * outcome to a result type. Success requires auth 1 and status "Active", compared
 * case-insensitively. Any other server decision gives Rejected with the server's status. HTTP
 * failures, a missing user_info object and any thrown exception give Error. Because the whole
 * block sits inside try, no exception escapes to the caller.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Line
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Führt einen echten Xtream-Login gegen den Player-API-Endpunkt durch und
 * wertet die `user_info`-Antwort aus. Reine Server-Entscheidung (`auth` +
 * `status`).
 */
object XtreamLoginChecker {

    suspend fun checkLogin(line: Line): XtreamLoginResult = withContext(Dispatchers.IO) {
        try {
            val url = URL(XtreamUrls.playerApi(line))
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                requestMethod = "GET"
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0 Safari/537.36",
                )
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // The early return leaves withContext directly, so the JSON is never read for a
                // non-2xx response.
                return@withContext XtreamLoginResult.Error("HTTP $code vom Server")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val userInfo = JSONObject(body).optJSONObject("user_info")
                ?: return@withContext XtreamLoginResult.Error("Unerwartete Antwort vom Server")

            // A missing auth counts as 0 and a missing status as "unknown", and both lead to
            // Rejected.
            val auth = userInfo.optInt("auth", 0)
            val status = userInfo.optString("status", "unknown")

            if (auth == 1 && status.equals("Active", ignoreCase = true)) {
                val rawExp = userInfo.optString("exp_date")
                XtreamLoginResult.Success(
                    status = status,
                    expiresAt = formatExpiry(rawExp),
                    expiresAtEpochSeconds = rawExp.toLongOrNull(),
                )
            } else {
                XtreamLoginResult.Rejected(status)
            }
        } catch (e: Exception) {
            // Exceptions without a message get a generic German text.
            XtreamLoginResult.Error(e.message ?: "Verbindung fehlgeschlagen")
        }
    }

    /** Unix-Sekunden → dd.MM.yyyy; ungültige/fehlende Daten → null. */
    private fun formatExpiry(rawEpochSeconds: String?): String? {
        val ts = rawEpochSeconds?.toLongOrNull() ?: return null
        // Seconds are converted to milliseconds, so 86400 becomes 86400000, one day after the
        // epoch. The date is formatted in the device's default time zone.
        return SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date(ts * 1000L))
    }
}
