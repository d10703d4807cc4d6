package de.mireria.iptvplayer.data.net

// Modi des Einstiegs.
enum class EntryModus {
    /**
     * Entry modes; the names are used as they stand.
     */
    Lines,
    Text,
    Suche,
}
