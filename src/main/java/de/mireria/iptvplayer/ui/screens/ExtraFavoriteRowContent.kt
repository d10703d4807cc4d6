/*
 * Draws one extra-favorites row as a composable function object, so a list can hand each entry a
 * ready-built content lambda that already holds its own index, label and the shared counts list.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.theme.accentGold

/**
 * Fila de una lista de favoritos extra: icono y nombre a la izquierda,
 * número de elementos (0 si no hay recuento para el índice) a la derecha.
 */
internal class ExtraFavoriteRowContent(
    private val extraFavoritesCounts: List<Int>,
    private val index: Int,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        // Because the row fills the full width and uses SpaceBetween, the badge stays at the right
        // edge however long the label is.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Bookmark,
                    contentDescription = null,
                    tint = accentGold,
                )
                Text(
                    label,
                    modifier = Modifier.padding(start = 10.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // getOrElse handles a counts list shorter than the rows shown: with three counts,
            // index 3 gets 0 instead of throwing.
            CountBadge(extraFavoritesCounts.getOrElse(index) { 0 })
        }
    }
}
