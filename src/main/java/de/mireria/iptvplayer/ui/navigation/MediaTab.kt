/*
 * Three media categories, each paired with a fixed lowercase key.
 */
package de.mireria.iptvplayer.ui.navigation

internal enum class MediaTab(val storageKey: String) {
    LIVE("live"),
    VOD("vod"),
    SERIES("series"),
}
