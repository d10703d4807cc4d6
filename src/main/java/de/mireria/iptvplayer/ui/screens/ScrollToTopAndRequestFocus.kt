/*
 * Jumps a lazy list to its first item, then asks that item's requester for focus.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

suspend fun scrollToTopAndRequestFocus(
    listState: LazyListState,
    firstItemFocusRequester: FocusRequester,
) {
    // Going to index 0 first matters because a lazy list composes only items near the viewport.
    listState.scrollToItem(0)
    firstItemFocusRequester.requestFocusWhenReady()
}
