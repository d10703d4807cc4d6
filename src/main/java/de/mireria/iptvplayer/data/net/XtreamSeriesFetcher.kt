/*
 * Loads an Xtream source's series data on the IO dispatcher: the series list with counts per
 * category, the sorted episodes of one series, and that series' detail fields. fetchSeriesList
 * first builds the category id-to-name map through fetchCategories, then streams the series array
 * and maps each entry. fetchEpisodes and fetchDetail each fetch the same series-info object and
 * read different parts of it. Blank or missing fields fall back to defaults or null instead of
 * failing.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesEpisode
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lädt eine Xtream-Quelle als Serienkatalog (Liste, Staffeln/Episoden, Detail). */
object XtreamSeriesFetcher {

    suspend fun fetchSeriesList(line: Line, visibleCategories: Set<String>): SeriesCatalog =
        withContext(Dispatchers.IO) {
            val categories = fetchCategories(line)
            val counts = HashMap<String, Int>()
            val series = XtreamJson.streamArray(XtreamUrls.seriesList(line)) { obj ->
                val seriesId = obj["series_id"]?.takeIf { it.isNotBlank() } ?: return@streamArray null
                // A missing or unknown category_id maps to the fallback name, which is counted
                // like any other category.
                val category = categories[obj["category_id"].orEmpty()] ?: "Ohne Kategorie"
                // Counting happens before the visibility filter, so counts cover hidden categories
                // too. With visibleCategories = {"Drama"}, a "Comedy" series raises
                // counts["Comedy"] but is still dropped.
                counts[category] = (counts[category] ?: 0) + 1
                // An empty set means no filter, so every series with an id is kept.
                if (visibleCategories.isNotEmpty() && category !in visibleCategories) return@streamArray null
                SeriesItem(
                    seriesId = seriesId,
                    name = obj["name"] ?: "Unbekannt",
                    logoUrl = obj["cover"]?.takeIf { it.isNotBlank() },
                    groupTitle = category,
                    addedAt = obj["last_modified"]?.toLongOrNull() ?: 0L
                )
            }
            SeriesCatalog(series, counts)
        }

    suspend fun fetchEpisodes(line: Line, seriesId: String): List<SeriesEpisode> =
        withContext(Dispatchers.IO) {
            val root = XtreamJson.fetchObject(XtreamUrls.seriesInfo(line, seriesId))
            // A response without an "episodes" object yields an empty list.
            val episodes = root.optJSONObject("episodes") ?: return@withContext emptyList()
            val result = mutableListOf<SeriesEpisode>()
            val seasonKeys = episodes.keys()
            while (seasonKeys.hasNext()) {
                val seasonKey = seasonKeys.next()
                // The season comes from the JSON key, and a non-numeric key becomes season 0.
                val season = seasonKey.toIntOrNull() ?: 0
                val episodeArray = episodes.optJSONArray(seasonKey) ?: continue
                for (i in 0 until episodeArray.length()) {
                    val episode = episodeArray.optJSONObject(i) ?: continue
                    // Episodes with a blank id are skipped, because the stream URL is built from
                    // it.
                    val id = episode.optString("id").takeIf { it.isNotBlank() } ?: continue
                    val ext = episode.optString("container_extension")
                        .takeIf { it.isNotBlank() } ?: "mp4"
                    val info = episode.optJSONObject("info")
                    // movie_image wins over cover_big, and the first non-blank value is used, else
                    // null.
                    val artwork = listOf("movie_image", "cover_big").firstNotNullOfOrNull { key ->
                        info?.optString(key)?.takeIf { value -> value.isNotBlank() }
                    }
                    result.add(
                        SeriesEpisode(
                            title = episode.optString("title", "Episode"),
                            season = season,
                            episodeNumber = episode.optString("episode_num").toIntOrNull() ?: 0,
                            streamUrl = XtreamUrls.seriesStreamUrl(line, id, ext),
                            extension = ext,
                            imageUrl = artwork,
                            plot = info?.optString("plot").takeIf { value -> !value.isNullOrBlank() }
                        )
                    )
                }
            }
            // Sorted by season, then episode number. An unparsable episode_num becomes 0, so that
            // episode comes first in its season.
            result.sortedWith(compareBy({ it.season }, { it.episodeNumber }))
        }

    suspend fun fetchDetail(line: Line, seriesId: String): VodDetail =
        withContext(Dispatchers.IO) {
            // This is the same request as in fetchEpisodes. A missing "info" object gives a
            // VodDetail with every field null.
            val info = XtreamJson.fetchObject(XtreamUrls.seriesInfo(line, seriesId))
                .optJSONObject("info")
            VodDetail(
                plot = info?.optString("plot").takeIf { !it.isNullOrBlank() },
                genre = info?.optString("genre").takeIf { !it.isNullOrBlank() },
                releaseDate = info?.optString("releaseDate").takeIf { !it.isNullOrBlank() },
                posterUrl = info?.optString("cover")?.takeIf { !it.isNullOrBlank() }
            )
        }

    private fun fetchCategories(line: Line): Map<String, String> {
        val raw = XtreamJson.fetchArray(XtreamUrls.seriesCategories(line))
        val map = LinkedHashMap<String, String>()
        for (i in 0 until raw.length()) {
            val obj = raw.optJSONObject(i) ?: continue
            val id = obj.optString("category_id").takeIf { it.isNotBlank() } ?: continue
            // Categories with a blank id are skipped, and a later duplicate id overwrites the
            // earlier name.
            map[id] = obj.optString("category_name")
        }
        return map
    }
}
