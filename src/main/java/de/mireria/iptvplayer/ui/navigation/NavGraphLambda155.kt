package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Holds the route text, controller and five states, and forwards each call to runNavGraphLambda155
 * with them in declaration order.
 */
class NavGraphLambda155(
    val text: String,
    val controller: NavHostController,
    val stateOne: MutableState<*>,
    val stateTwo: MutableState<*>,
    val stateThree: MutableState<*>,
    val stateFour: MutableState<*>,
    val stateFive: MutableState<*>,
) : Function0<Any?> by {
    runNavGraphLambda155(
        text,
        controller,
        stateOne,
        stateTwo,
        stateThree,
        stateFour,
        stateFive,
    )
}
