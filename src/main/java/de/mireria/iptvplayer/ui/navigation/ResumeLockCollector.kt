package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

import kotlinx.coroutines.flow.FlowCollector

private class ResumeLockCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Each emission leaves it to the view model whether the lock must be re-engaged.
        viewModel.resumeLockIfNeeded()
    }
}
