/*
 * Draws a filled or outlined star as a composable that takes a focus flag. The accessibility text
 * depends on whether the target has an index. The tint is chosen by focus first, then by the star
 * state.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.backgroundDark
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.FavoritenZiele

internal class FavoriteStarIcon(
    private val sternDrin: Boolean,
    private val ziel: FavoritenZiele.Ziel
) {
    @Composable
    operator fun invoke(fokussiert: Boolean) {
        Icon(
            imageVector = if (sternDrin) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = when {
                // With a null index the text names no target. Otherwise ziel.name is quoted, e.g.
                // a name of Sport gives Zu "Sport" hinzufügen.
                ziel.index == null && sternDrin -> "Favorit entfernen"
                ziel.index == null -> "Als Favorit merken"
                sternDrin -> "Aus \"${ziel.name}\" entfernen"
                else -> "Zu \"${ziel.name}\" hinzufügen"
            },
            tint = when {
                // Focus overrides the star state, so a focused filled star is tinted
                // backgroundDark, not accentTeal.
                fokussiert -> backgroundDark
                sternDrin -> accentTeal
                else -> textSecondary
            }
        )
    }
}
