package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

/**
 * Suspends until the view model has released the current lock.
 */
suspend fun releaseLock(viewModel: AppViewModel) {
    viewModel.releaseCurrentLock()
}
