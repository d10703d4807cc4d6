/*
 * Loads the movie catalog and single-movie details from the Xtream API, each on the IO dispatcher.
 * fetchVod first reads the category list, then streams the movie records and resolves each
 * record's category name through that map. Every record with an ID is counted per category name,
 * but a VodItem is built only for visible categories. Both the kept items and all counts go into
 * the VodCatalog.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.model.VodItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holt VOD-Katalog und Film-Details von der Xtream-UI-API.
 */
object XtreamVodFetcher {

    suspend fun fetchVod(line: Line, visibleCategories: Set<String>): VodCatalog =
        withContext(Dispatchers.IO) {
            // The category map must exist before streaming starts, because each record's name is
            // resolved through it.
            val categoryNames = fetchCategories(line)
            val countByName = HashMap<String, Int>()
            // Erweiterungen sind wiederholte Strings ("mp4", "mkv") - teilen
            HashMap<String, String>().let { extensionPool ->
                XtreamJson.streamArray(XtreamUrls.vodStreams(line)) { fields ->
                    val id = fields["stream_id"]?.takeIf { it.isNotBlank() }
                        ?: return@streamArray null
                    // A missing or unknown category_id falls back to "Ohne Kategorie", so such
                    // movies still form their own group.
                    val categoryName =
                        categoryNames[fields["category_id"] ?: ""] ?: "Ohne Kategorie"
                    // Counting happens before the visibility check, so the counts also cover
                    // hidden categories.
                    countByName[categoryName] = (countByName[categoryName] ?: 0) + 1
                    // An empty set means no filter, so every category is kept.
                    if (visibleCategories.isEmpty() || categoryName in visibleCategories) {
                        // A blank or missing container_extension defaults to "mp4".
                        val rawExtension =
                            fields["container_extension"]?.takeIf { it.isNotBlank() } ?: "mp4"
                        // The extension comes from extensionPool via getOrPut, so items with equal
                        // extensions share one String instance.
                        VodItem(
                            vodId = id,
                            groupTitle = categoryName,
                            extension =
                                extensionPool.getOrPut(rawExtension) { rawExtension },
                            name = fields["name"] ?: "Unbekannt",
                            logoUrl = fields["stream_icon"]?.takeIf { it.isNotBlank() },
                            addedAt = fields["added"]?.toLongOrNull() ?: 0,
                        )
                    } else {
                        // Hidden categories return null, just like records without a stream_id.
                        null
                    }
                }
            }.let { VodCatalog(it, countByName) }
        }

    suspend fun fetchDetail(line: Line, vodId: String): VodDetail =
        withContext(Dispatchers.IO) {
            // If the response has no "info" object, info is null and all four detail fields end up
            // null.
            val info = XtreamJson.fetchObject(XtreamUrls.vodInfo(line, vodId))
                .optJSONObject("info")
            VodDetail(
                plot = info?.optString("plot")?.takeIf { it.isNotBlank() },
                genre = info?.optString("genre")?.takeIf { it.isNotBlank() },
                releaseDate = info?.optString("releasedate")?.takeIf { it.isNotBlank() },
                posterUrl = info?.optString("movie_image")?.takeIf { it.isNotBlank() },
            )
        }

    /**
     * Entries with a blank category_id are skipped; with duplicate IDs, toMap keeps the last name.
     */
    private fun fetchCategories(line: Line): Map<String, String> =
        XtreamJson.fetchArray(XtreamUrls.vodCategories(line)).let { categories ->
            (0 until categories.length()).mapNotNull { index ->
                categories.optJSONObject(index)?.let { category ->
                    val id = category.optString("category_id")
                    if (id.isBlank()) null else id to category.optString("category_name")
                }
            }.toMap()
        }
}
