/*
 * Builds every request and playback URL for an Xtream-style server from a Line's host and
 * credentials. API calls go to player_api.php and the EPG call goes to xmltv.php, with the
 * URL-encoded username and password as query parameters and, for player_api.php, usually an
 * action. Playback URLs instead put the encoded credentials into the path under live, movie,
 * series or timeshift. Stream IDs, extensions and timeshift start values are inserted without
 * encoding.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Line
import java.net.URLEncoder

/**
 * Baut die Xtream-UI / XUI-API-Endpunkte.
 * Benutzername und Passwort sind URL-kodiert.
 */
object XtreamUrls {

    private fun host(line: Line) = line.host.trimEnd('/')

    /**
     * URLEncoder does form encoding, so "p@ss word" becomes "p%40ss+word"; the same form is also
     * used in the path segments of the playback URLs.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun credentials(line: Line) =
        "username=${encode(line.username)}&password=${encode(line.password)}"

    fun playerApi(line: Line) =
        "${host(line)}/player_api.php?${credentials(line)}"

    fun liveCategories(line: Line) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_live_categories"

    fun liveStreams(line: Line) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_live_streams"

    /**
     * Without an explicit extension a live stream is requested as an MPEG-TS file, e.g.
     * ".../live/u/p/123.ts".
     */
    fun liveStreamUrl(line: Line, streamId: String, extension: String = "ts"): String {
        return "${host(line)}/live/${encode(line.username)}/${encode(line.password)}" +
            "/$streamId.$extension"
    }

    // Timeshift / Catchup: Startzeit als lokale Zeit, Dauer in Minuten.
    fun timeshiftUrl(
        line: Line,
        streamId: String,
        startLocal: String,
        durationMinutes: Int,
        extension: String = "ts",
    ): String {
        // The path order is duration, then start, then stream ID; startLocal is inserted verbatim,
        // so callers must already pass the server's expected format.
        return "${host(line)}/timeshift/${encode(line.username)}/${encode(line.password)}" +
            "/$durationMinutes/$startLocal/$streamId.$extension"
    }

    fun epg(line: Line) =
        "${host(line)}/xmltv.php?${credentials(line)}"

    fun vodCategories(line: Line) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_vod_categories"

    fun vodStreams(line: Line) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_vod_streams"

    fun vodStreamUrl(line: Line, streamId: String, extension: String): String {
        return "${host(line)}/movie/${encode(line.username)}/${encode(line.password)}" +
            "/$streamId.$extension"
    }

    /**
     * vodId is appended without encoding.
     */
    fun vodInfo(line: Line, vodId: String) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_vod_info&vod_id=$vodId"

    fun seriesCategories(line: Line) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_series_categories"

    fun seriesList(line: Line) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_series"

    fun seriesInfo(line: Line, seriesId: String) =
        "${host(line)}/player_api.php?${credentials(line)}&action=get_series_info&series_id=$seriesId"

    fun seriesStreamUrl(line: Line, episodeId: String, extension: String): String {
        return "${host(line)}/series/${encode(line.username)}/${encode(line.password)}" +
            "/$episodeId.$extension"
    }
}
