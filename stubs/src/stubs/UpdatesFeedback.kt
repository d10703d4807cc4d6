/*
 * STAND-IN (stubs/) for the update server (UpdateChecker, ApkDownloader) and the feedback server
 * (FeedbackApi). Updates: /apk/<slot>/meta describes, and /apk/<slot>/latest.apk serves, the newest
 * .apk file in stubs/data/apk/<slot>/ (version label from its file name). Feedback: POST
 * /api/feedback stores a report (more than five from one device within an hour get 429);
 * /api/feedback/antworten returns the replies stored for a device; a reply is added with reply()
 * or by POSTing {"geraet","text"} to /api/feedback/antworten.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Updates(private val dir: File) {
    fun handle(ex: HttpExchange, path: String): Boolean {
        val m = Regex("/apk/([^/]+)/(meta|latest\\.apk)").matchEntire(path) ?: return false
        val apk = File(dir, dec(m.groupValues[1])).listFiles { f -> f.name.endsWith(".apk") }?.maxByOrNull { it.lastModified() }
        when {
            apk == null -> ex.error(404, "Kein Paket")
            m.groupValues[2] == "meta" -> ex.json(obj(
                "versionLabel" to Regex("\\d+(\\.\\d+)+(-\\w+)?").find(apk.name)?.value.orEmpty(),
                "originalName" to apk.name, "uploadedAt" to iso(apk.lastModified()), "sizeBytes" to apk.length(),
            ))
            else -> ex.send(200, apk.readBytes(), "application/vnd.android.package-archive")
        }
        return true
    }
}

class Feedback(private val dir: File) {
    /** The reports received, each with the time it came in ("empfangenAm", epoch ms). */
    val reports = CopyOnWriteArrayList<JsonObject>()
    private val replies = CopyOnWriteArrayList<Triple<String, Instant, String>>()

    /** Stores a reply of the developer to the device [geraet]. */
    fun reply(geraet: String, text: String) {
        replies += Triple(geraet, Instant.ofEpochMilli(now()), text)
    }

    fun handle(ex: HttpExchange, path: String): Boolean {
        when {
            path == "/api/feedback" -> {
                val r = ex.body()
                val geraet = r.str("geraetId") ?: return true.also { ex.error(400, "geraetId fehlt") }
                val stunde = now() - 3_600_000L
                if (reports.count { it.str("geraetId") == geraet && it["empfangenAm"]!!.long!! > stunde } >= 5) {
                    return true.also { ex.error(429, "Zu viele Berichte") }
                }
                val bericht = JsonObject(r + ("empfangenAm" to JsonPrimitive(now())))
                reports += bericht
                dir.mkdirs()
                File(dir, "${reports.size}.json").writeText(bericht.toString())
                ex.json(obj("ok" to true))
            }
            path == "/api/feedback/antworten" && ex.requestMethod == "POST" -> {
                val b = ex.body()
                reply(b.str("geraet") ?: return true.also { ex.error(400, "geraet fehlt") }, b.str("text").orEmpty())
                ex.json(obj("ok" to true))
            }
            path == "/api/feedback/antworten" -> {
                val q = ex.query()
                val seit = q["seit"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ex.json(JsonArray(replies.filter { it.first == q["geraet"] && (seit == null || it.second > seit) }
                    .map { obj("at" to it.second.toString(), "text" to it.third) }))
            }
            else -> return false
        }
        return true
    }
}
