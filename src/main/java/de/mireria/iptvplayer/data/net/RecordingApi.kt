package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.AufnahmeDatei
import de.mireria.iptvplayer.data.model.FinishedRecording
import de.mireria.iptvplayer.data.model.Recording
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client zur Aufnahme-API des Recorders, erreichbar über Loopback — Starten/Beenden
 * von Live-Aufnahmen, die Liste aktiver Aufnahmen samt Fortschritt, die abgeschlossene
 * Historie samt Erfolg/Abbruch sowie die Bibliothek der aufgenommenen Dateien.
 */
object RecordingApi {

    /** Startet eine Live-Aufnahme; liefert `lineUsed` aus der Antwort oder null. */
    suspend fun startRecording(channelName: String, streamUrl: String, stopAt: Long?): String? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("channelName", channelName)
                put("streamUrl", streamUrl)
                // A null stopAt is left out of the body instead of being sent as JSON null.
                if (stopAt != null) put("stopAt", stopAt)
            }
            val antwort = post("/api/record/start", body)
            // Fehlt das Feld lineUsed in der Antwort, ist das Ergebnis null.
            lineAusAntwort(antwort)
        }

    /**
     * Startet einen Download einer VOD-Datei; liefert `lineUsed` aus der Antwort
     * oder null.
     */
    suspend fun startVodDownload(
        name: String,
        vodId: String,
        extension: String,
        stopAt: Long?,
    ): String? = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("name", name)
            put("vodId", vodId)
            put("extension", extension)
            // As in startRecording, the stopAt key exists only when a value is given.
            if (stopAt != null) put("stopAt", stopAt)
        }
        lineAusAntwort(post("/api/record/start-vod", body))
    }

    /** Liste der laufenden Aufnahmen. */
    suspend fun listActive(): List<Recording> = withContext(Dispatchers.IO) {
        val rohtext = get("/api/record/active")
        // A body that is not a JSON array throws JSONException, not IOException.
        val array = JSONArray(rohtext)
        ArrayList<Recording>().apply {
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // optString returns the text "null" for a JSON null, so stopAt filters that text
                // as well as blank values.
                add(
                    Recording(
                        id = o.getString("id"),
                        channelName = o.optString("channelName", "Unbekannt"),
                        startedAt = o.optString("startedAt"),
                        stopAt = o.optString("stopAt").takeIf { it.isNotBlank() && it != "null" },
                        durationSeconds = o.optDouble("durationSeconds").takeIf { !it.isNaN() },
                        progressSeconds = o.optDouble("progressSeconds", 0.0),
                        percent = o.optInt("percent", -1).takeIf { it >= 0 },
                    ),
                )
            }
        }
    }

    /**
     * Historie abgeschlossener Aufnahmen, inkl. Erfolg/Abbruch.
     * Antwortet der Recorder mit 404, wird eine leere Liste geliefert.
     */
    suspend fun listFinished(): List<FinishedRecording> = withContext(Dispatchers.IO) {
        val rohtext = try {
            get("/api/record/finished")
        } catch (e: HttpStatusException) {
            // Only 404 counts as "no history"; every other non-2xx status is thrown on to the
            // caller.
            if (e.code == 404) return@withContext emptyList()
            throw e
        }
        val array = JSONArray(rohtext)
        ArrayList<FinishedRecording>().apply {
            for (i in 0 until array.length()) {
                // Non-object entries and entries without a usable id are skipped rather than
                // failing the whole list.
                val o = array.optJSONObject(i) ?: continue
                val id = o.textOderNull("id") ?: continue
                // A missing or blank outcome becomes "", and endedAt becomes "" too; message and
                // lineUsed stay null.
                add(
                    FinishedRecording(
                        id = id,
                        channelName = o.textOderNull("channelName") ?: "Unbekannt",
                        endedAt = o.textOderNull("endedAt") ?: "",
                        wallSeconds = o.optDouble("wallSeconds", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                        bytes = o.optLong("bytes", 0L),
                        outcome = o.textOderNull("outcome") ?: "",
                        message = o.textOderNull("message"),
                        lineUsed = o.textOderNull("lineUsed"),
                    ),
                )
            }
        }
    }

    /** Beendet/bricht eine laufende Aufnahme ab. */
    suspend fun stopRecording(id: String) {
        withContext(Dispatchers.IO) {
            val conn = java.net.URL("${RecordingServiceConfig.BASE_URL}/api/record/$id/stop")
                .openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            conn.requestMethod = "POST"
            conn.setRequestProperty("X-API-Key", "")
            val code = conn.responseCode
            // Unlike get, this throws a plain IOException, so callers cannot check for 404 by
            // type.
            if (code !in 200..299) {
                throw java.io.IOException("Aufnahme-Service antwortete mit HTTP $code")
            }
        }
    }

    /**
     * Die aufgenommenen Dateien der Server-Bibliothek. Antwortet der Recorder
     * mit 404, wird eine leere Liste geliefert.
     */
    suspend fun listLibrary(): List<AufnahmeDatei> = withContext(Dispatchers.IO) {
        val rohtext = try {
            get("/api/library")
        } catch (e: HttpStatusException) {
            // As in listFinished, only 404 becomes an empty list and other statuses propagate.
            if (e.code == 404) return@withContext emptyList()
            throw e
        }
        val array = JSONArray(rohtext)
        ArrayList<AufnahmeDatei>().apply {
            for (i in 0 until array.length()) {
                // getJSONObject and getString throw on a non-object entry or a missing path, name
                // or url, so one bad entry fails the whole library list.
                val o = array.getJSONObject(i)
                add(
                    AufnahmeDatei(
                        path = o.getString("path"),
                        folder = o.optString("folder"),
                        name = o.getString("name"),
                        sizeBytes = o.optLong("sizeBytes"),
                        modifiedAt = o.optString("modifiedAt"),
                        inProgress = o.optBoolean("inProgress"),
                        url = o.getString("url"),
                    ),
                )
            }
        }
    }

    /** Absolute Adresse einer Aufnahmedatei. */
    fun abspielAdresse(datei: AufnahmeDatei): String = "${RecordingServiceConfig.BASE_URL}${datei.url}"

    // ─── Intern: einfacher HTTP-Helfer mit API-Key-Header ───

    /** Ein nicht-2xx-Status des Recorders (404 etc.). */
    internal class HttpStatusException(val code: Int) : IOException("Aufnahme-Service antwortete mit HTTP $code")

    /** Liest ein Textfeld: JSON-`null` und Leertext werden zu `null`. */
    internal fun JSONObject.textOderNull(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }

    /**
     * Zieht das belegte `lineUsed`-Feld aus einer Start-Antwort — null, wenn das
     * Feld fehlt, leer ist oder die Antwort kein JSON ist.
     */
    internal fun lineAusAntwort(rohtext: String): String? =
        runCatching { JSONObject(rohtext).textOderNull("lineUsed") }.getOrNull()

    internal fun get(path: String): String {
        val conn = java.net.URL("${RecordingServiceConfig.BASE_URL}$path")
            .openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
        conn.setRequestProperty("X-API-Key", "")
        val code = conn.responseCode
        // The status code is carried in HttpStatusException so callers can tell a 404 apart from
        // other failures.
        if (code !in 200..299) throw HttpStatusException(code)
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    internal fun post(path: String, body: org.json.JSONObject): String {
        val conn = java.net.URL("${RecordingServiceConfig.BASE_URL}$path")
            .openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-API-Key", "")
        // The body must be written before responseCode is read, because reading the status sends
        // the request and ends the output phase.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code !in 200..299) {
            // errorStream may be null when the server sends no body, so the chain stays null and
            // the status message is used.
            val fehlertext = conn.errorStream?.bufferedReader()?.use { it.readText() }
            // Meldung aus einer JSON-Antwort { error: "…" } übernehmen,
            // sonst den HTTP-Status nennen.
            val server = fehlertext?.let {
                // A non-JSON error body makes the JSONObject constructor throw, which yields null
                // here; a blank "error" field also falls back to the HTTP status text.
                runCatching { JSONObject(it).optString("error") }.getOrNull()
            }
            throw java.io.IOException(server?.takeIf { it.isNotBlank() }
                ?: "Aufnahme-Service antwortete mit HTTP $code")
        }
        // Kann die Antwort nicht gelesen werden, gilt sie als leerer Text.
        return runCatching { conn.inputStream.bufferedReader().use { it.readText() } }.getOrDefault("")
    }

}
