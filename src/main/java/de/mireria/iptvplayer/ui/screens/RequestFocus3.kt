/*
 * Suspends on the shared requestFocusWhenReady helper for this focus requester.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.ui.focus.FocusRequester
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

suspend fun FocusRequester.requestAnkerFocus3() {
    requestFocusWhenReady()
}
