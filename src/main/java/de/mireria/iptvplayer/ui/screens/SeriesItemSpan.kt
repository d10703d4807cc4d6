/*
 * Adapts a span callback that also needs the item into the index-only form a lazy grid calls,
 * reading items[index] on every call; an index outside items throws.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import de.mireria.iptvplayer.data.model.SeriesItem

private class SeriesItemSpan(
    private val span: (LazyGridItemSpanScope, Int, SeriesItem) -> GridItemSpan,
    private val items: List<SeriesItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
