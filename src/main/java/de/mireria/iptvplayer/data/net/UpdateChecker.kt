package de.mireria.iptvplayer.data.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fragt beim Update-Server nach der jüngsten Solo-APK (Metadaten unter
 * `/apk/mobile-solo/meta`, siehe [UpdateServerConfig]).
 */
object UpdateChecker {

    /**
     * Liefert die Metadaten der jüngsten Solo-APK vom Update-Server; `null`, wenn der Server mit
     * HTTP 404 antwortet.
     *
     * `von` und `kennung` gehen als Abfrageparameter `von=` und `id=` mit (siehe [mitAngaben]).
     * Andere Antworten außerhalb von 2xx werfen eine [IOException]; ein Transportfehler wird
     * durchgereicht statt geschluckt, damit der Aufrufer eine Fehlermeldung zeigen kann.
     */
    suspend fun fetchLatestMeta(von: String? = null, kennung: String? = null): ApkMeta? =
        withContext(Dispatchers.IO) {
            // Blank or null values add nothing, so with neither given this is the plain meta
            // address.
            val adresse = mitAngaben(UpdateServerConfig.UPDATE_META_URL, von, kennung)
            val connection = (URL(adresse).openConnection() as HttpURLConnection).apply {
                // The timeouts are in milliseconds: 4 s to connect and 8 s per read. A slow server
                // fails with an IOException instead of holding the IO thread.
                connectTimeout = 4_000
                readTimeout = 8_000
                requestMethod = "GET"
            }
            // Reading responseCode sends the request. Transport errors surface here and propagate
            // to the caller.
            val code = connection.responseCode
            // A 404 means there is no package in the slot. It is reported as null, not as an
            // error.
            if (code == 404) return@withContext null
            if (code !in 200..299) throw IOException("Update-Server antwortete mit HTTP $code")
            // The body is read only for 2xx. A missing field becomes "" through optString rather
            // than failing.
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            ApkMeta(
                versionLabel = obj.optString("versionLabel"),
                originalName = obj.optString("originalName"),
                uploadedAt = obj.optString("uploadedAt"),
            )
        }

    /**
     * Hängt `von=` und `id=` (je URL-kodiert) an die Auskunfts-Adresse. Leere Werte bleiben weg;
     * an einer vorhandenen Abfrage wird mit `&` angehängt.
     */
    internal fun mitAngaben(basis: String, von: String?, kennung: String?): String {
        // listOfNotNull drops the absent parts. The order is always von before id.
        val teile = listOfNotNull(
            von?.takeIf { it.isNotBlank() }?.let { "von=${URLEncoder.encode(it, "UTF-8")}" },
            kennung?.takeIf { it.isNotBlank() }?.let { "id=${URLEncoder.encode(it, "UTF-8")}" },
        )
        if (teile.isEmpty()) return basis
        // This keeps a base that already has a query valid. For example, "…/meta?x=1" becomes
        // "…/meta?x=1&von=a".
        val trenner = if ('?' in basis) "&" else "?"
        return basis + trenner + teile.joinToString("&")
    }
}
