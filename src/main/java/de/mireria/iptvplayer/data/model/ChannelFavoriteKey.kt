package de.mireria.iptvplayer.data.model

/** Favorite identity for a channel. */
val Channel.favoriteKey: String
    get() = streamUrl
