package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Same shape as the other wrappers but with four states; invoking it calls runNavGraphLambda68
 * with the captured values.
 */
class NavGraphLambda68(
    val text: String,
    val controller: NavHostController,
    val stateOne: MutableState<*>,
    val stateTwo: MutableState<*>,
    val stateThree: MutableState<*>,
    val stateFour: MutableState<*>,
) : Function0<Any?> by {
    runNavGraphLambda68(
        text,
        controller,
        stateOne,
        stateTwo,
        stateThree,
        stateFour,
    )
}
