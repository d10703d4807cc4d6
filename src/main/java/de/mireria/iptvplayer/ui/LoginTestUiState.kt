/*
 * State of a test login: idle, testing, then a result that carries whatever the login call
 * reported.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.net.XtreamLoginResult

/** Zustand des Test-Logins. */
sealed interface LoginTestUiState {
    data object Idle : LoginTestUiState
    data object Testing : LoginTestUiState
    data class Result(val result: XtreamLoginResult) : LoginTestUiState
}
