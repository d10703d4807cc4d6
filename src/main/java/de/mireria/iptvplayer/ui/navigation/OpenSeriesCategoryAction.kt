package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Holds the route text, controller and five states, and forwards each call to runOpenSeriesCategoryAction
 * with them in declaration order.
 */
class OpenSeriesCategoryAction(
    val text: String,
    val controller: NavHostController,
    val selectedCategory: MutableState<*>,
    val showSeriesFavoritesOnly: MutableState<*>,
    val showSeriesNewestOnly: MutableState<*>,
    val stateFour: MutableState<*>,
    val showSeriesRecentOnly: MutableState<*>,
) : Function0<Any?> by {
    runOpenSeriesCategoryAction(
        text,
        controller,
        selectedCategory,
        showSeriesFavoritesOnly,
        showSeriesNewestOnly,
        stateFour,
        showSeriesRecentOnly,
    )
}
