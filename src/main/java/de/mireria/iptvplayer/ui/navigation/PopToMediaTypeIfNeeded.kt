/*
 * When a launcher target is set, this pops back to media_type unless the current route is lines,
 * media_type or null.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.launcher.LauncherSprung

internal fun popToMediaTypeIfNeeded(
    navController: NavHostController,
    launcherZiel: State<LauncherSprung.Ziel?>,
) {
    if (launcherZiel.value == null) return

    val current = navController.currentBackStackEntry?.destination?.route
    if (current != null && current !in listOf("lines", "media_type")) {
        // With inclusive = false, media_type itself stays on the stack.
        navController.popBackStack("media_type", inclusive = false)
    }
}
