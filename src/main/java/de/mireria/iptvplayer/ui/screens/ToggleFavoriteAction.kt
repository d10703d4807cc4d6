/*
 * Packs a favorite toggle for one channel and one chosen target list into a no-argument function
 * value. Invoking it passes both callbacks, the target and the channel on to toggleFavoritIn.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.ui.util.FavoritenZiele

// Schaltet den Sender in der gewählten Favoritenliste um.
internal class ToggleFavoriteAction(
    private val ziel: FavoritenZiele.Ziel,
    private val channel: Channel,
    private val onToggleFavorite: (Channel) -> Unit,
    private val onToggleExtraFavorite: (Channel, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        toggleFavoritIn(onToggleFavorite, onToggleExtraFavorite, ziel, channel)
    }
}
