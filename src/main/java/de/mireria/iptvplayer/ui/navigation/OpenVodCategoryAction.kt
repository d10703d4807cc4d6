package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Captures text, controller and five states so invoking it runs runOpenVodCategoryAction with exactly
 * these arguments.
 */
class OpenVodCategoryAction(
    val text: String,
    val controller: NavHostController,
    val selectedCategory: MutableState<*>,
    val showVodFavoritesOnly: MutableState<*>,
    val showVodNewestOnly: MutableState<*>,
    val stateFour: MutableState<*>,
    val showVodRecentOnly: MutableState<*>,
) : Function0<Any?> by {
    runOpenVodCategoryAction(
        text,
        controller,
        selectedCategory,
        showVodFavoritesOnly,
        showVodNewestOnly,
        stateFour,
        showVodRecentOnly,
    )
}
