package de.mireria.iptvplayer.data.model

import androidx.compose.runtime.Immutable

/** Describes one favorite list and its item count. */
@Immutable
data class FavoriteListInfo(
    val index: Int,
    val storageKey: String,
    val name: String,
    val count: Int = 0,
)
