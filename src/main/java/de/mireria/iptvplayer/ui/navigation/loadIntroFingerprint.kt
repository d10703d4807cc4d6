package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.ui.AppViewModel

/**
 * Suspends until the view model returns the stored intro fingerprint for this id.
 */
suspend fun loadIntroFingerprint(viewModel: AppViewModel, id: String): IntroFingerprintStore.Stored? =
        viewModel.loadIntroFingerprint(id)
