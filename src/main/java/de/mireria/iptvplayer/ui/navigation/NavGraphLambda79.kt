package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Captures text, controller and five states so invoking it runs runNavGraphLambda79 with exactly
 * these arguments.
 */
class NavGraphLambda79(
    val text: String,
    val controller: NavHostController,
    val stateOne: MutableState<*>,
    val stateTwo: MutableState<*>,
    val stateThree: MutableState<*>,
    val stateFour: MutableState<*>,
    val stateFive: MutableState<*>,
) : Function0<Any?> by {
    runNavGraphLambda79(
        text,
        controller,
        stateOne,
        stateTwo,
        stateThree,
        stateFour,
        stateFive,
    )
}
