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
object ComposableSingletons {
    /**
     * The RowScope receiver lets these German labels fill button slots whose content is laid out
     * in a row.
     */
    internal val jaButtonLambda: @Composable RowScope.() -> Unit = { Text("Ja") }
    internal val neinButtonLambda: @Composable RowScope.() -> Unit = { Text("Nein") }
    internal val exitDialogTextLambda: @Composable () -> Unit = { Text("App beenden?") }
    internal val understoodButtonLambda: @Composable RowScope.() -> Unit = { Text("Verstanden") }
    internal val replyTextLambda: @Composable () -> Unit = { Text("Antwort von Max") }
    internal val updateNowButtonLambda: @Composable RowScope.() -> Unit = { Text("Jetzt aktualisieren") }
    internal val laterButtonLambda: @Composable RowScope.() -> Unit = { Text("Später") }
    internal val updateAvailableLambda: @Composable () -> Unit = { Text("Update vorhanden") }
    /**
     * Matches a composable destination's content signature; the back stack entry is discarded, so
     * the screen gets no route arguments.
     */
    internal val freezeLogScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> FreezeLogScreen() }
    internal val storageScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> SpeicherScreen() }
    internal val playbackErrorLogScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> PlaybackErrorLogScreen() }

    /**
     * Same pattern: a parameterless screen behind a destination-shaped lambda.
     */
    internal val keyDiagnosticsScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _ -> KeyDiagnosticsScreen() }
}
