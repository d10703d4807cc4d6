package de.mireria.iptvplayer.ui.screens

/**
 * Fokus-Spur: gemerkter Fokus-Key, die aktuellen Zeilen-Keys und ein noch ausstehender
 * Fokus-Wunsch.
 */
class FokusSpur {
    /**
     * Focus wish not yet applied; null means nothing pending.
     */
    var ausstehend: String? = null

    var fokusKey: String? = null

    var zeilen: List<String> = emptyList()
}
