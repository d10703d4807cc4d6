package de.mireria.iptvplayer.ui.components

/** Sortierreihenfolge für Listen. */
enum class SortMode {
    /**
     * Name orders sort alphabetically; Newest and Oldest sort by time.
     */
    NameAsc,
    NameDesc,
    Newest,
    Oldest,
}
