/*
 * Delegates to the view model to reset its login test.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

internal fun resetLogin(viewModel: AppViewModel) {
    viewModel.resetLoginTest()
}
