/*
 * Holds fixed composable lambdas shared by the navigation graph's dialogs and diagnostics routes.
 * Each value is created once, on first access to the object, so every caller gets the same
 * instance. Text lambdas take no receiver; button labels use a RowScope receiver.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import de.mireria.iptvplayer.ui.screens.FreezeLogScreen
import de.mireria.iptvplayer.ui.screens.KeyDiagnosticsScreen
import de.mireria.iptvplayer.ui.screens.PlaybackErrorLogScreen
import de.mireria.iptvplayer.ui.screens.SpeicherScreen

// Shared composable lambdas used by the navigation graph's dialogs and diagnostics routes.
object NavGraphFixedContent {
    /**
     * The RowScope receiver lets these German labels fill button slots whose content is laid out
     * in a row.
     */
    internal val jaButtonLabel: @Composable RowScope.() -> Unit = { Text("Ja") }
    internal val neinButtonLabel: @Composable RowScope.() -> Unit = { Text("Nein") }
    internal val exitDialogText: @Composable () -> Unit = { Text("App beenden?") }
    internal val understoodButtonLabel: @Composable RowScope.() -> Unit = { Text("Verstanden") }
    internal val replyText: @Composable () -> Unit = { Text("Antwort von Max") }
    internal val updateNowButtonLabel: @Composable RowScope.() -> Unit = { Text("Jetzt aktualisieren") }
    internal val laterButtonLabel: @Composable RowScope.() -> Unit = { Text("Später") }
    internal val updateAvailableText: @Composable () -> Unit = { Text("Update vorhanden") }
    /**
     * Matches a composable destination's content signature; the back stack entry is discarded, so
     * the screen gets no route arguments.
     */
    internal val freezeLogScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> FreezeLogScreen() }
    internal val storageScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> SpeicherScreen() }
    internal val playbackErrorLogScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> PlaybackErrorLogScreen() }

    /**
     * Same pattern: a parameterless screen behind a destination-shaped lambda.
     */
    internal val keyDiagnosticsScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> KeyDiagnosticsScreen() }
}
