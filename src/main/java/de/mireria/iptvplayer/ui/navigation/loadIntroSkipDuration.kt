package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

/**
 * Suspends until the view model returns the stored intro skip length for this id.
 */
suspend fun loadIntroSkipDuration(viewModel: AppViewModel, id: String): Long? =
        viewModel.loadIntroSkip(id)
