/*
 * STAND-IN (stubs/): one small HTTP server for the servers that the app talks to and that cannot be
 * had here: the IPTV provider (Xtream panel, Provider.kt), the recording service and its line list
 * (Recorder.kt), the update server and the feedback server (UpdatesFeedback.kt); MpegAudioDecoder.kt
 * stands in for the device's decoder of its live streams. It serves them all
 * on one free port of 127.0.0.1 from the JSON files in stubs/data; what it records and receives goes
 * to a temp directory. Tests start it in-process with StandIn.start(), a person with main().
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StandIn private constructor(port: Int, val dataDir: File, val workDir: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val threads: ExecutorService = Executors.newCachedThreadPool()

    /** http://127.0.0.1:<port>: the provider host of a line as well as the services' base. */
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val provider = Provider(File(dataDir, "provider.json"))
    val recorder = Recorder(File(dataDir, "lines.json"), File(workDir, "aufnahmen"), this)
    val updates = Updates(File(dataDir, "apk"))
    val feedback = Feedback(File(workDir, "feedback"))

    init {
        server.executor = threads
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.rawPath
                if (!provider.handle(ex, path) && !recorder.handle(ex, path) && !updates.handle(ex, path) &&
                    !feedback.handle(ex, path)
                ) ex.error(404, "Nicht gefunden: $path")
            } catch (e: Exception) {
                runCatching { ex.error(500, e.toString()) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    /** Points the app's server settings (system properties of the data/net config objects) here. */
    fun setProperties(): StandIn = apply {
        System.setProperty("iptv.server.url", baseUrl)
        System.setProperty("iptv.recording.url", baseUrl)
        System.setProperty("iptv.update.url", baseUrl)
        System.setProperty("iptv.feedback.url", "$baseUrl/api/feedback")
    }

    fun stop() {
        recorder.stopAll()
        server.stop(0)
        threads.shutdownNow()
    }

    companion object {
        fun start(
            port: Int = 0,
            dataDir: File = File("stubs/data"),
            workDir: File = Files.createTempDirectory("stand-in").toFile(),
        ) = StandIn(port, dataDir, workDir)
    }
}

/** By hand: `java -cp ... stubs.StandInKt [port]` (see README). */
fun main(args: Array<String>) {
    val s = StandIn.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stand-in at ${s.baseUrl} (data ${s.dataDir.absolutePath}, recordings ${s.recorder.dir})")
    println("Line: host ${s.baseUrl}, user demo, password demo")
    println("App settings: -Diptv.server.url=${s.baseUrl} -Diptv.recording.url=${s.baseUrl} " +
        "-Diptv.update.url=${s.baseUrl} -Diptv.feedback.url=${s.baseUrl}/api/feedback")
}

// ─── small helpers of the stand-in's parts ───

internal fun now() = System.currentTimeMillis()
internal fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
internal fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }

internal fun HttpExchange.body(): JsonObject =
    Json.parseToJsonElement(requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.ifBlank { null }

internal fun HttpExchange.send(code: Int, bytes: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}

internal fun HttpExchange.json(e: JsonElement, code: Int = 200) =
    send(code, e.toString().toByteArray(), "application/json; charset=utf-8")

internal fun HttpExchange.error(code: Int, message: String) = json(obj("error" to message), code)

/** A JSON object from pairs; null values are left out. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(
    pairs.filter { it.second != null }.associate { (k, v) -> k to json(v) },
)

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

internal val JsonElement.long: Long? get() = (this as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
