package de.mireria.iptvplayer.data.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Zugriff auf die Line-Lock-API. */
object LineLockApi {

    /** Sperrt die Line für dieses Gerät; hat derzeit keine Wirkung. */
    suspend fun acquire(lineId: String, deviceId: String, deviceModel: String?) =
        withContext(Dispatchers.IO) {
        }

    /** Gibt die Sperre frei; hat derzeit keine Wirkung. */
    suspend fun release(lineId: String, deviceId: String): Any =
        withContext(Dispatchers.IO) {
        }

    /**
     * Returns the connection after the response has arrived, so the caller can read the status
     * without another round trip.
     */
    private fun post(url: String, deviceId: String, deviceModel: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Short connect and read limits keep the IO coroutine from hanging on an unreachable
            // host.
            connectTimeout = 5_000
            readTimeout = 8_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-API-Key", "")
            // Closing the output stream finishes the body before the status is requested.
            outputStream.use {
                it.write(
                    JSONObject().apply {
                        put("deviceId", deviceId)
                        // A null model is left out of the JSON entirely rather than written as
                        // null.
                        if (deviceModel != null) put("deviceModel", deviceModel)
                    }.toString().toByteArray(),
                )
            }
            // Body wird nicht ausgelesen.
            responseCode // löst Request + Response aus
        }
}
