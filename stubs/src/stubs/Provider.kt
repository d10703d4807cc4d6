/*
 * STAND-IN (stubs/) for the IPTV provider, an Xtream-style panel whose address the user types in as
 * a line's host: player_api.php (login and the catalog actions the app sends), xmltv.php and the
 * media under /live, /movie, /series and /timeshift. Everything comes from
 * stubs/data/provider.json; guide times are laid out around now, and the media are made here
 * (Medium.kt), so no art or media is fetched.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Serializable
class Account(val username: String, val password: String, val status: String, val expDays: Int)

@Serializable
class Category(val id: String, val name: String)

@Serializable
class Programme(val title: String, val desc: String = "")

@Serializable
class LiveChannel(
    val id: Int, val num: Int, val name: String, val category: String, val epgId: String? = null,
    val inXmltv: Boolean = true, val archiveDays: Int = 0, val slotMinutes: Int = 60,
    val programmes: List<Programme> = emptyList(), val refused: Boolean = false,
)

@Serializable
class Film(
    val id: Int, val name: String, val category: String, val ext: String, val added: String,
    val genre: String, val releaseDate: String, val plot: String, val seconds: Int = 2,
)

@Serializable
class Episode(val id: Int, val episode: Int, val title: String, val plot: String = "", val ext: String = "mp4")

@Serializable
class Show(
    val id: Int, val name: String, val category: String, val lastModified: String, val genre: String,
    val releaseDate: String, val plot: String, val seasons: Map<String, List<Episode>>,
)

@Serializable
class Panel(
    val accounts: List<Account>, val liveCategories: List<Category>, val channels: List<LiveChannel>,
    val vodCategories: List<Category>, val films: List<Film>, val seriesCategories: List<Category>,
    val series: List<Show>,
)

class Provider(file: File) {
    val panel: Panel = Json.decodeFromString(file.readText())

    /** One programme slot of a channel's guide. */
    class Slot(val start: Long, val stop: Long, val programme: Programme)

    fun handle(ex: HttpExchange, path: String): Boolean {
        val q = ex.query()
        when {
            path == "/player_api.php" -> playerApi(ex, q)
            path == "/xmltv.php" ->
                if (active(q["username"], q["password"]) == null) ex.error(401, "Zugang abgelehnt")
                else ex.send(200, xmltv().toByteArray(), "application/xml; charset=utf-8")
            path.split('/').getOrNull(1) in setOf("live", "movie", "series", "timeshift") -> media(ex, path)
            else -> return false
        }
        return true
    }

    private fun account(u: String?, p: String?) = panel.accounts.firstOrNull { it.username == u && it.password == p }
    private fun active(u: String?, p: String?) = account(u, p)?.takeIf { it.status.equals("Active", true) }
    private fun seconds(date: String) = LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond().toString()
    private fun categories(list: List<Category>) = JsonArray(list.map { obj("category_id" to it.id, "category_name" to it.name) })
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun playerApi(ex: HttpExchange, q: Map<String, String>) {
        val action = q["action"]
        if (action == null) {
            val a = account(q["username"], q["password"])
            return ex.json(obj("user_info" to if (a == null) obj("auth" to 0) else obj(
                "username" to a.username, "auth" to 1, "status" to a.status,
                "exp_date" to (now() / 1000 + a.expDays * 86_400L).toString(),
            )))
        }
        if (active(q["username"], q["password"]) == null) return ex.error(401, "Zugang abgelehnt")
        val p = panel
        val antwort: Any? = when (action) {
            "get_live_categories" -> categories(p.liveCategories)
            "get_vod_categories" -> categories(p.vodCategories)
            "get_series_categories" -> categories(p.seriesCategories)
            "get_live_streams" -> p.channels.map {
                obj("num" to it.num, "name" to it.name, "stream_type" to "live", "stream_id" to it.id,
                    "epg_channel_id" to it.epgId, "category_id" to it.category,
                    "tv_archive" to if (it.archiveDays > 0) 1 else 0, "tv_archive_duration" to it.archiveDays)
            }
            "get_vod_streams" -> p.films.map {
                obj("stream_id" to it.id, "name" to it.name, "category_id" to it.category,
                    "container_extension" to it.ext, "added" to seconds(it.added))
            }
            "get_vod_info" -> p.films.firstOrNull { it.id.toString() == q["vod_id"] }?.let {
                obj("info" to obj("name" to it.name, "plot" to it.plot, "genre" to it.genre, "releasedate" to it.releaseDate),
                    "movie_data" to obj("stream_id" to it.id, "name" to it.name, "container_extension" to it.ext))
            }
            "get_series" -> p.series.map {
                obj("series_id" to it.id, "name" to it.name, "category_id" to it.category,
                    "last_modified" to seconds(it.lastModified), "plot" to it.plot, "genre" to it.genre)
            }
            "get_series_info" -> p.series.firstOrNull { it.id.toString() == q["series_id"] }?.let { s ->
                obj("info" to obj("name" to s.name, "plot" to s.plot, "genre" to s.genre, "releaseDate" to s.releaseDate),
                    "episodes" to JsonObject(s.seasons.mapValues { (season, folgen) ->
                        json(folgen.map {
                            obj("id" to it.id.toString(), "episode_num" to it.episode, "title" to it.title,
                                "season" to season.toIntOrNull(), "container_extension" to it.ext, "info" to obj("plot" to it.plot))
                        })
                    }))
            }
            "get_simple_data_table" -> p.channels.firstOrNull { it.id.toString() == q["stream_id"] }?.let { ch ->
                obj("epg_listings" to schedule(ch).map {
                    obj("channel_id" to ch.epgId, "title" to b64(it.programme.title), "description" to b64(it.programme.desc),
                        "start_timestamp" to (it.start / 1000).toString(), "stop_timestamp" to (it.stop / 1000).toString())
                })
            }
            else -> return ex.error(400, "Unbekannte Aktion $action")
        }
        if (antwort == null) ex.error(404, "Nicht gefunden") else ex.json(json(antwort))
    }

    /** The channel's programmes laid end to end in fixed slots from 6 h ago to 24 h ahead. */
    fun schedule(ch: LiveChannel, jetzt: Long = now()): List<Slot> {
        if (ch.programmes.isEmpty()) return emptyList()
        val len = ch.slotMinutes * 60_000L
        return ((jetzt - 6 * 3_600_000L) / len..(jetzt + 24 * 3_600_000L) / len).map {
            Slot(it * len, (it + 1) * len, ch.programmes[(it % ch.programmes.size).toInt()])
        }
    }

    private val xmltvZeit = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
    private fun x(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun xmltv(): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubs\">\n")
        val kanaele = panel.channels.filter { it.epgId != null && it.inXmltv }
        for (ch in kanaele) append("<channel id=\"${x(ch.epgId!!)}\"><display-name>${x(ch.name)}</display-name></channel>\n")
        for (ch in kanaele) for (s in schedule(ch)) {
            append("<programme start=\"${xmltvZeit.format(Instant.ofEpochMilli(s.start))}\" ")
            append("stop=\"${xmltvZeit.format(Instant.ofEpochMilli(s.stop))}\" channel=\"${x(ch.epgId!!)}\">")
            append("<title lang=\"de\">${x(s.programme.title)}</title><desc lang=\"de\">${x(s.programme.desc)}</desc></programme>\n")
        }
        append("</tv>\n")
    }

    /** /live|movie|series/U/P/<id>.<ext> and /timeshift/U/P/<minutes>/<start>/<id>.<ext>. */
    private fun media(ex: HttpExchange, path: String) {
        val teil = path.split('/').drop(1).map(::dec)
        if (active(teil.getOrNull(1), teil.getOrNull(2)) == null) return ex.error(401, "Zugang abgelehnt")
        val id = teil.last().substringBeforeLast('.').toIntOrNull()
        val da = when (teil[0]) {
            "live" -> panel.channels.any { it.id == id }
            "movie" -> panel.films.any { it.id == id }
            "series" -> panel.series.any { s -> s.seasons.values.any { f -> f.any { it.id == id } } }
            else -> { // catch-up: the start (local time, as the app writes it) must lie in the channel's archive
                val beginn = runCatching { SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT).parse(teil[4])!!.time }.getOrNull()
                teil.size == 6 && beginn != null && beginn <= now() &&
                    panel.channels.any { it.id == id && now() - beginn <= it.archiveDays * 86_400_000L }
            }
        }
        if (!da) return ex.error(404, "Nicht gefunden")
        if (teil[0] == "movie") return ex.send(200, Medium.wav(panel.films.first { it.id == id }.seconds), "audio/wav")
        if (teil[0] != "live") return ex.send(200, Medium.wav(), "audio/wav")
        // A refused channel gets a text page instead of its stream, as from a provider whose lines are all busy.
        if (panel.channels.first { it.id == id }.refused) return ex.send(200, "Anbieter belegt".toByteArray(), "text/plain")
        ex.responseHeaders.add("Content-Type", "video/mp2t")
        ex.sendResponseHeaders(200, 0)
        try {
            Medium.live(ex.responseBody)
        } catch (_: IOException) {
            // the player or recorder hung up
        } catch (_: InterruptedException) {
        }
    }
}
