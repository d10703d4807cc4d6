/*
 * Builds a JSON report from heap usage, device data, the free text and the latest entries of three
 * diagnostics stores, POSTs it to FeedbackConfig.URL, and fetches developer replies for the same
 * device ID by GET on its /antworten path. Both network calls run on the IO dispatcher and turn
 * failures into values instead of throwing. Each formatter keeps only the last MAX_ZEILEN events
 * of its store and joins them into newline-separated text that becomes one JSON string field.
 */
package de.mireria.iptvplayer.data.net

import android.content.Context
import android.os.Build
import de.mireria.iptvplayer.BuildConfig
import de.mireria.iptvplayer.util.CrashDiagnostics
import de.mireria.iptvplayer.util.FeedbackIdentity
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.MemoryBudget
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.formatDiagnosticTime
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schickt einen kurzen Fehlerbericht an den Server. Bewusst knapp: nur das Wichtigste zur
 * Version, zum Gerät, zum Speicher, den letzten gemerkten Fehlern (Abstürze, Stream-Fehler,
 * Stream-Aussetzer) und der Freitext. Ohne Konto.
 */
object FeedbackApi {

    /** Ergebnis eines Sendeversuchs. */
    sealed interface Ergebnis {
        data object Angekommen : Ergebnis
        /**
         * Carries a human-readable German reason: the fixed 429 text, the HTTP status, or the
         * IOException message.
         */
        data class Fehlgeschlagen(val grund: String) : Ergebnis
    }

    /**
     * Sendet den Bericht. Läuft im IO-Thread. [text] ist die freie Problembeschreibung der
     * Person. Verbindungsfehler werden nicht geworfen, sondern über [Ergebnis.Fehlgeschlagen]
     * gemeldet.
     */
    suspend fun melden(context: Context, text: String): Ergebnis = withContext(Dispatchers.IO) {
        val laufzeit = Runtime.getRuntime()
        // Integer division truncates to whole megabytes, e.g. a maxMemory of 268435456 bytes gives
        // 256; this is the heap ceiling of the process, not device RAM.
        val maxSpeicher = (laufzeit.maxMemory() / (1024 * 1024)).toInt()
        val belegterSpeicher =
            ((laufzeit.totalMemory() - laufzeit.freeMemory()) / (1024 * 1024)).toInt()

        // The body is built and serialized before any connection is opened; the three diagnostic
        // fields are multi-line strings, not JSON arrays.
        val rumpf = JSONObject().apply {
            put("geraetId", FeedbackIdentity.geraetId(context))
            put("version", BuildConfig.VERSION_NAME)
            put("geraet", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("speicher", "$belegterSpeicher von $maxSpeicher MB belegt, " +
                "Geräteklasse ${MemoryBudget.geraeteKlasseMb(context)} MB")
            put("text", text)
            // Die letzten gemerkten Fehler der jeweiligen Art.
            put("abstuerze", abstuerze())
            put("wiedergabeFehler", wiedergabeFehler())
            put("aussetzer", aussetzer())
        }.toString()

        try {
            val verbindung = (URL(FeedbackConfig.URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // 15 seconds each for connecting and for reading; a timeout surfaces as an
                // IOException and so ends as Fehlgeschlagen.
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/128.0 Safari/537.36")
            }
            // Writing the body and closing the stream through use must come before responseCode,
            // which completes the request; only the status is read afterwards, never a response
            // body.
            verbindung.outputStream.use { it.write(rumpf.toByteArray(Charsets.UTF_8)) }
            val code = verbindung.responseCode
            verbindung.disconnect()
            when {
                code in 200..299 -> Ergebnis.Angekommen
                // 429 gets a fixed message saying several reports were already sent in the last
                // hour.
                code == 429 -> Ergebnis.Fehlgeschlagen("Schon mehrere Berichte in der letzten Stunde geschickt")
                else -> Ergebnis.Fehlgeschlagen("Server antwortete mit HTTP $code")
            }
        } catch (e: IOException) {
            // An IOException without a message falls back to the fixed no-connection text.
            Ergebnis.Fehlgeschlagen(e.message ?: "Keine Verbindung")
        }
    }

    /** Eine Antwort des Entwicklers, wie sie die Feedback-API zurückgibt. */
    data class Antwort(val at: String, val text: String)

    /**
     * Holt Entwickler-Antworten zu diesem Gerät. Ist ein Zeitpunkt des letzten Ansehens
     * gemerkt, nur die seitdem neuen. Wirft nie, sondern liefert bei Fehlern eine leere Liste.
     */
    suspend fun antwortenHolen(context: Context): List<Antwort> = withContext(Dispatchers.IO) {
        try {
            // The device ID is URL-encoded so characters such as '&' or spaces cannot break the
            // query string.
            val geraet = java.net.URLEncoder.encode(FeedbackIdentity.geraetId(context), "UTF-8")
            // Without a stored seen-until time the seit parameter is left out, so the query
            // carries only geraet.
            val gesehen = FeedbackIdentity.gesehenBis(context)?.let {
                "&seit=" + java.net.URLEncoder.encode(it, "UTF-8")
            } ?: ""
            val verbindung = (URL("${FeedbackConfig.URL}/antworten?geraet=$geraet$gesehen")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/128.0 Safari/537.36")
            }
            // Any non-2xx status yields an empty list, the same as having no replies.
            if (verbindung.responseCode !in 200..299) {
                verbindung.disconnect()
                return@withContext emptyList()
            }
            val roh = verbindung.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            verbindung.disconnect()
            // A body that is not a JSON array throws here and ends in the empty list through the
            // catch-all below.
            val liste = org.json.JSONArray(roh)
            buildList {
                for (i in 0 until liste.length()) {
                    val eintrag = liste.optJSONObject(i) ?: continue
                    val at = eintrag.optString("at")
                    val text = eintrag.optString("text")
                    // optString yields an empty string for a missing key, so entries lacking
                    // either time or text are dropped.
                    if (at.isNotBlank() && text.isNotBlank()) add(Antwort(at, text))
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Wie viele Fehler pro Art in einen Bericht gehen: die letzten, nicht alle. */
    private const val MAX_ZEILEN = 15

    /** Die letzten Abstürze als lesbare Zeilen, für den Bericht und die Anzeige. */
    internal fun abstuerze(): String =
        CrashDiagnostics.events.value.takeLast(MAX_ZEILEN).joinToString("\n") { e ->
            buildString {
                append(formatDiagnosticTime(e.atMs))
                append(" · ").append(e.typ)
                // A blank stelle leaves out the ' bei ' part entirely.
                if (e.stelle.isNotBlank()) append(" bei ").append(e.stelle)
                append(" · ").append(e.freierSpeicherMb).append(" von ")
                append(e.maxSpeicherMb).append(" MB frei")
                append(" · ").append(e.versionsname)
                // A non-blank message goes on its own line indented by two spaces, so one crash
                // can take two lines of the text.
                if (e.nachricht.isNotBlank()) append("\n  ").append(e.nachricht)
            }
        }

    /** Die letzten Stream-Fehler als lesbare Zeilen. */
    internal fun wiedergabeFehler(): String =
        PlaybackErrorDiagnostics.events.value.takeLast(MAX_ZEILEN).joinToString("\n") { e ->
            "${formatDiagnosticTime(e.atMs)} · ${if (e.isLive) "Live" else "Film"} · ${e.itemName} · " +
                "${e.errorCode} · ${e.message}"
        }

    /** Die letzten Stream-Aussetzer als lesbare Zeilen. */
    internal fun aussetzer(): String =
        FreezeDiagnostics.events.value.takeLast(MAX_ZEILEN).joinToString("\n") { e ->
            "${formatDiagnosticTime(e.atMs)} · ${e.channelName} · ${e.stalledMs} ms" +
                (if (e.pictureOnly) " · nur Bild" else "") +
                (if (e.reloaded) " · neu geladen" else "")
        }
}
