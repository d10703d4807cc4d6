package de.mireria.iptvplayer.ui.navigation

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

private class MenuNavigationCollector(
    private val navController: NavHostController,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Every emission opens the menu unconditionally, while single top avoids a second menu
        // entry on top.
        navController.navigate("menu") {
            launchSingleTop = true
        }
    }
}
