package de.mireria.iptvplayer.ui.navigation

import androidx.navigation.NavHostController

import de.mireria.iptvplayer.util.MenuKeyEvents

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission opens the menu unless the menu key is currently claimed elsewhere.
 */
private class MenuKeyCollector(
    private val navController: NavHostController,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Nur zum Menü navigieren, wenn die Menü-Taste nicht bereits anderweitig beansprucht ist.
        if (!MenuKeyEvents.isClaimed()) {
            navController.navigate("menu") {
                // Single top keeps repeated presses from stacking duplicate menu entries.
                launchSingleTop = true
            }
        }
    }
}
