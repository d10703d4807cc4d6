package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.VodItem

/**
 * Geladene Filme plus die Trefferzahl je Kategorie.
 */
data class VodCatalog(
    /** Geladene Filme. */
    val items: List<VodItem>,
    /** Trefferzahl je Kategorie. */
    val categoryCounts: Map<String, Int>,
)
