/*
 * Sort option holding a key, a display name and an optional logo URL.
 */
package de.mireria.iptvplayer.ui.screens

data class SortierEintrag(
    val key: String,
    val name: String,
    val logoUrl: String? = null,
)
