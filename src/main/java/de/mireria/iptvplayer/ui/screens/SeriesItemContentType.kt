/*
 * Returns null for every item; an index outside the list throws IndexOutOfBoundsException before
 * the null is produced.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.SeriesItem

private class SeriesItemContentType(
    private val items: List<SeriesItem>,
) : (Int) -> Any? {
    // Kein Inhaltstyp; der Zugriff prüft nur den Index.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
