/*
 * Checks an entered parental PIN and, on a match, runs the action waiting behind the locked
 * category.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.ui.AppViewModel

internal suspend fun verifyLockedPin(
    viewModel: AppViewModel,
    entered: String,
    pendingLockedAction: MutableState<(() -> Unit)?>,
    pendingLockedCategory: MutableState<String?>,
    pinError: MutableState<String?>,
) {
    if (viewModel.checkParentalPin(entered)) {
        // The action is read first so it still runs after all pending state is cleared.
        val action = pendingLockedAction.value
        pendingLockedCategory.value = null
        pendingLockedAction.value = null
        pinError.value = null
        action?.invoke()
    } else {
        // On a wrong PIN, the pending action and category stay set for another try.
        pinError.value = "Falsche PIN."
    }
}
