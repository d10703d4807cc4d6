package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Same shape as the other wrappers but with four states; invoking it calls runOpenLiveCategoryAction
 * with the captured values.
 */
class OpenLiveCategoryAction(
    val text: String,
    val controller: NavHostController,
    val selectedCategory: MutableState<*>,
    val showFavoritesOnly: MutableState<*>,
    val activeExtraListIndex: MutableState<*>,
    val stateFour: MutableState<*>,
) : Function0<Any?> by {
    runOpenLiveCategoryAction(
        text,
        controller,
        selectedCategory,
        showFavoritesOnly,
        activeExtraListIndex,
        stateFour,
    )
}
