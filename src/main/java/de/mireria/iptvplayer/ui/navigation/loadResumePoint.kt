package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.ui.AppViewModel

/**
 * Suspends until the view model returns the stored resume point for this URL.
 */
suspend fun loadResumePoint(viewModel: AppViewModel, url: String): ResumePoint? =
    viewModel.loadResume(url)
