package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

import kotlinx.coroutines.flow.FlowCollector

private class BackgroundLockCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Each emission asks the view model to release the lock for the background.
        viewModel.releaseLockForBackground()
    }
}
