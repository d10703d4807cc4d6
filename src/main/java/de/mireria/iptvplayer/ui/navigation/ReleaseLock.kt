/*
 * Two wrappers release the view model's current lock; the second can only be called from a
 * coroutine.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

internal fun releaseLock(viewModel: AppViewModel) {
    viewModel.releaseCurrentLock()
}

suspend fun awaitReleaseLock(viewModel: AppViewModel) {
    viewModel.releaseCurrentLock()
}
