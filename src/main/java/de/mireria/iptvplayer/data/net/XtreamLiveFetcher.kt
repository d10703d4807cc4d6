/*
 * Builds the live channel list for a line from two Xtream API calls on the IO dispatcher. The
 * categories are fetched whole and turned into an id-to-name map. The stream array is then
 * streamed and mapped entry by entry into Channel objects, with the category name as the group.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt die Live-Kanäle direkt von der Xtream-API.
 * Kategorie-IDs werden zunächst über `get_live_categories` in Namen aufgelöst,
 * anschließend werden alle Streams via `get_live_streams` geladen.
 */
object XtreamLiveFetcher {

    suspend fun fetchLiveChannels(line: Line): List<Channel> = withContext(Dispatchers.IO) {
        val categories = fetchCategories(line)
        // Die Stream-Liste ist ein JSON-Array → streamend einlesen.
        XtreamJson.streamArray(XtreamUrls.liveStreams(line)) { el ->
            val streamId = el["stream_id"]?.takeIf { it.isNotBlank() } ?: return@streamArray null
            val epgChannelId = el["epg_channel_id"]?.takeIf { it.isNotBlank() }
            val name = el["name"] ?: "Unbekannt"
            val tvgLogo = el["stream_icon"]?.takeIf { it.isNotBlank() }
            // A missing category_id, or an id that is not in the map, gets the fallback group
            // name.
            val group = categories[el["category_id"] ?: ""] ?: "Ohne Kategorie"
            val url = XtreamUrls.liveStreamUrl(line, streamId)
            // A channel number of zero, a negative number or non-numeric text becomes null.
            val tvgChno = el["num"]?.toIntOrNull()?.takeIf { it > 0 }
            // Timeshift/Archiv: `tv_archive` > 0 wenn aktiv, `tv_archive_duration` = Dauer.
            val hasCatchup = (el["tv_archive"]?.toIntOrNull() ?: 0) > 0
            // The duration is kept even when tv_archive is off. Non-numeric text gives 0.
            val catchupDays = el["tv_archive_duration"]?.toIntOrNull() ?: 0
            Channel(
                tvgId = epgChannelId,
                name = name,
                logoUrl = tvgLogo,
                groupTitle = group,
                streamUrl = url,
                channelNumber = tvgChno,
                streamId = streamId,
                tvArchive = hasCatchup,
                tvArchiveDurationDays = catchupDays,
            )
        }
    }

    private fun fetchCategories(line: Line): Map<String, String> {
        val array = XtreamJson.fetchArray(XtreamUrls.liveCategories(line))
        return (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            val id = obj.optString("category_id")
            // Blank ids are dropped. For duplicate ids, toMap keeps the last name.
            if (id.isBlank()) null else id to obj.optString("category_name")
        }.toMap()
    }
}
