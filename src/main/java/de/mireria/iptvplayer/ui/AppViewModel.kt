package de.mireria.iptvplayer.ui

// Höchstalter des Katalogs: 7 Tage.
private const val CATALOG_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
