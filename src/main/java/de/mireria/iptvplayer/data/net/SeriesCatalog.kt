package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.SeriesItem

/** Serien-Verzeichnis: alle Serien und die Anzahl der Serien je Genre
 *  für die Genre-Kacheln.
 */
data class SeriesCatalog(
    val items: List<SeriesItem>,
    /** Genre → Anzahl der Serien. */
    val categoryCounts: Map<String, Int>,
)
