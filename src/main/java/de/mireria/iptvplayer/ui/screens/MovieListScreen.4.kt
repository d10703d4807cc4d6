package de.mireria.iptvplayer.ui.screens
