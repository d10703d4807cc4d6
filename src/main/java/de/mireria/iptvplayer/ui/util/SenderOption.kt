package de.mireria.iptvplayer.ui.util

/** Eine Option im Sender-Menü, einschließlich der Zieladressierung für mutierende Favoritenhandlungen. */
data class SenderOption(
    val art: Art,
    val label: String,
    val ziel: FavoritenZiele.Ziel? = null,
) {
    /**
     * Only FAVORIT and WAEHLMODUS_AN carry a target; the other kinds leave ziel null.
     */
    enum class Art { FAVORIT, WAEHLMODUS_AN, ANHEFTEN, SORTIEREN, KLASSISCHE_LISTE, EINSTELLUNGEN }
}
