/*
 * Closed set of player transport actions, Back5 declared first and Menu last.
 */
package de.mireria.iptvplayer.ui.screens

enum class TransportAction { Back5, Back30, PlayPause, Fwd30, Fwd5, Volume, Menu }
