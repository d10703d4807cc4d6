package de.mireria.iptvplayer.ui.navigation

import android.app.Activity
import android.content.Intent

import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.mireria.iptvplayer.util.HandySucheTracker

import kotlinx.coroutines.flow.FlowCollector

internal class BackPressCollector(
    private val focusManager: FocusManager,
    private val navController: NavHostController,
    private val activity: Activity?,
    private val isSearchFocused: () -> Boolean,
    private val currentBackStackEntry: () -> NavBackStackEntry?,
    private val launcherEinstieg: () -> String?,
    private val clearLauncherEinstieg: () -> Unit,
    private val showExitDialog: () -> Unit,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // BACK-Stufen: die erste zutreffende Stufe konsumiert die BACK-Taste.
        val route = currentBackStackEntry()?.destination?.route
        // This is read before any pop, so the root checks below see the stack as it was when BACK
        // arrived.
        val previousRoute = navController.previousBackStackEntry?.destination?.route
        when {
            // 1. Tastatur offen: Fokus vom Such-Feld nehmen → IME schließt.
            isSearchFocused() -> focusManager.clearFocus()
            // 2. Handy-Eingabe offen: Handy-Eingabe schließen, App bleibt.
            HandySucheTracker.schliessen() -> { /* Eingabe geschlossen, sonst nichts */ }
            // 3. Vom Launcher eingestiegen und noch auf dem Einstiegsbildschirm:
            //    Verlauf auf den Root zurücksetzen und an den Homescreen übergeben.
            launcherEinstieg() != null && route == launcherEinstieg() -> {
                // This is cleared first, so a later BACK is no longer treated as a launcher entry.
                clearLauncherEinstieg()
                // Non-inclusive, so media_type stays as root and everything above it is removed.
                navController.popBackStack("media_type", inclusive = false)
                // With a null activity only the stack reset happens, and no home screen is
                // started.
                activity?.startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            // 4. Am Root den Beenden-Dialog zeigen, sonst eine Ebene zurück.
            route == "media_type" -> showExitDialog()
            // Nothing lies below the current entry, so popping would leave an empty stack and the
            // exit dialog is shown instead.
            previousRoute == null -> showExitDialog()
            else -> navController.popBackStack()
        }
    }
}
