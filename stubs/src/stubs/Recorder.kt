/*
 * STAND-IN (stubs/) for the recording service on the loopback address (RecordingApi) and the line
 * list of the local server (LineServerFetcher): /api/lines from stubs/data/lines.json ("{self}" is
 * this stand-in's address), /api/record/start, /api/record/start-vod, /api/record/active,
 * /api/record/finished, /api/record/{id}/stop, /api/library and the recorded files under /files/.
 * It records for real: it reads the stream and writes it to a file until stopped, until stopAt or
 * until the stream ends.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Serializable
class LineEntry(val id: String, val name: String, val host: String, val username: String, val password: String)

class Recorder(linesFile: File, val dir: File, private val standIn: StandIn) {
    private val lines: List<LineEntry> = Json.decodeFromString(linesFile.readText())
    private val active = ConcurrentHashMap<String, Job>()
    private val finished = CopyOnWriteArrayList<JsonObject>()
    private val ids = AtomicInteger()
    private val stempel = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss").withZone(ZoneOffset.UTC)

    private fun host(l: LineEntry) = l.host.replace("{self}", standIn.baseUrl).trimEnd('/')

    fun handle(ex: HttpExchange, path: String): Boolean {
        val teil = path.split('/')
        when {
            path == "/api/lines" -> ex.json(JsonArray(lines.map {
                obj("id" to it.id, "name" to it.name, "host" to host(it), "username" to it.username, "password" to it.password)
            }))
            path == "/api/record/start" -> {
                val b = ex.body()
                val url = b.str("streamUrl") ?: return true.also { ex.error(400, "streamUrl fehlt") }
                val line = lines.firstOrNull { url.startsWith(host(it) + "/") }?.name
                val job = begin("Live", b.str("channelName") ?: "Aufnahme", url, url.substringAfterLast('.', "ts"), b["stopAt"]?.long, line)
                ex.json(obj("id" to job.id, "lineUsed" to line))
            }
            path == "/api/record/start-vod" -> {
                val b = ex.body()
                val l = lines.firstOrNull() ?: return true.also { ex.error(503, "Keine Line eingerichtet") }
                val vodId = b.str("vodId") ?: return true.also { ex.error(400, "vodId fehlt") }
                val ext = b.str("extension") ?: "mp4"
                val url = "${host(l)}/movie/${enc(l.username)}/${enc(l.password)}/$vodId.$ext"
                val job = begin("Filme", b.str("name") ?: vodId, url, ext, b["stopAt"]?.long, l.name)
                ex.json(obj("id" to job.id, "lineUsed" to l.name))
            }
            path == "/api/record/active" -> ex.json(JsonArray(active.values.sortedBy { it.startedAt }.map { it.json() }))
            path == "/api/record/finished" -> ex.json(JsonArray(finished.reversed()))
            teil.size == 5 && path.startsWith("/api/record/") && teil[4] == "stop" -> {
                val job = active[dec(teil[3])] ?: return true.also { ex.error(404, "Keine laufende Aufnahme ${teil[3]}") }
                job.stopped = true
                job.join(10_000)
                ex.json(obj("id" to job.id, "stopped" to true))
            }
            path == "/api/library" -> ex.json(JsonArray(library()))
            path.startsWith("/files/") -> {
                val f = File(dir, dec(path.removePrefix("/files/"))).canonicalFile
                if (!f.isFile || !f.path.startsWith(dir.canonicalPath)) ex.error(404, "Keine Datei")
                else ex.send(200, f.readBytes(), if (f.name.endsWith(".ts")) "video/mp2t" else "application/octet-stream")
            }
            else -> return false
        }
        return true
    }

    private fun begin(folder: String, name: String, url: String, ext: String, stopAt: Long?, lineUsed: String?): Job {
        val stamm = name.replace(Regex("[^\\p{L}\\p{N}()&.-]+"), "_")
        val file = File(dir, "$folder/${stamm}_${stempel.format(java.time.Instant.now())}Z.$ext")
        file.parentFile.mkdirs()
        return Job(ids.incrementAndGet().toString(), name, url, stopAt, file, lineUsed).also {
            active[it.id] = it
            it.start()
        }
    }

    private fun library(): List<JsonObject> = dir.walkTopDown().filter { it.isFile }.sortedByDescending { it.lastModified() }
        .map { f ->
            val rel = f.relativeTo(dir).invariantSeparatorsPath
            obj("path" to rel, "folder" to rel.substringBeforeLast('/', ""), "name" to f.name, "sizeBytes" to f.length(),
                "modifiedAt" to iso(f.lastModified()), "inProgress" to active.values.any { it.file == f },
                "url" to "/files/" + rel.split('/').joinToString("/") { enc(it) })
        }.toList()

    fun stopAll() {
        active.values.forEach { it.stopped = true }
        active.values.forEach { it.join(5_000) }
    }

    /** One running recording: copies the stream at [url] into [file]. */
    inner class Job(
        val id: String, val titel: String, private val url: String, private val stopAt: Long?,
        val file: File, private val lineUsed: String?,
    ) : Thread("aufnahme-$id") {
        val startedAt = now()
        @Volatile var stopped = false
        @Volatile private var bytes = 0L
        @Volatile private var length = -1L

        fun json() = obj(
            "id" to id, "channelName" to titel, "startedAt" to iso(startedAt), "stopAt" to stopAt?.let(::iso),
            "durationSeconds" to stopAt?.let { (it - startedAt) / 1000.0 }, "progressSeconds" to (now() - startedAt) / 1000.0,
            "percent" to when {
                stopAt != null -> ((now() - startedAt) * 100 / (stopAt - startedAt).coerceAtLeast(1)).coerceIn(0, 100)
                length > 0 -> bytes * 100 / length
                else -> null
            },
        )

        override fun run() {
            var outcome = "completed"
            var message: String? = null
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 15_000
                if (c.responseCode !in 200..299) throw IOException("Quelle antwortete mit HTTP ${c.responseCode}")
                length = c.contentLengthLong
                c.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val puffer = ByteArray(64 * 1024)
                        while (true) {
                            if (stopped) { outcome = "stopped"; break }
                            if (stopAt != null && now() >= stopAt) { outcome = "scheduled"; break }
                            val n = input.read(puffer)
                            if (n < 0) break
                            out.write(puffer, 0, n)
                            bytes += n
                        }
                    }
                }
                c.disconnect()
            } catch (e: IOException) {
                outcome = "aborted"
                message = "Aufnahme abgebrochen: ${e.message}"
            }
            finished += obj(
                "id" to id, "channelName" to titel, "endedAt" to iso(now()), "wallSeconds" to (now() - startedAt) / 1000.0,
                "bytes" to bytes, "outcome" to outcome, "message" to message, "lineUsed" to lineUsed,
            )
            active.remove(id)
        }
    }
}
