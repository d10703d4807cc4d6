/*
 * Delegates to the view model to sync the lines from the server.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

internal fun syncLines(viewModel: AppViewModel) {
    viewModel.syncLinesFromServer()
}
