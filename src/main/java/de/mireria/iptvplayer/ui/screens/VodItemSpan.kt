/*
 * Adapts a span function that needs the VodItem into the index-only form a lazy grid's span lambda
 * takes, looking the item up in items.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.mireria.iptvplayer.data.model.VodItem

class VodItemSpan(
    private val span: (LazyGridItemSpanScope, Int, VodItem) -> GridItemSpan,
    private val items: List<VodItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for items, else IndexOutOfBoundsException is thrown.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
