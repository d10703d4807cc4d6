package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

suspend fun removeParentalLockAndReport(
    result: (Boolean) -> Unit,
    viewModel: AppViewModel,
    input: String
) {
    // The callback runs only after lock removal has finished, and it receives that result.
    result(viewModel.removeParentalLock(input))
}
