package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.Line

private class LineItemContentType(
    val items: List<Line>
) : (Int) -> Any? {
    // All items share the same unspecified content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, the same as the key lookup.
        items[index]
        return null
    }
}
