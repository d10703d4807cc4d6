/*
 * Draws one entry of the line list and decides its role in that list. lineListItem works out
 * whether the entry is the active line and whether it holds the shared start-focus requester. It
 * then wraps LineItemContent in a FocusableRow that passes OK and long press to the caller's
 * callbacks. LineItemContent only paints: the active line gets a green check icon and a green
 * name, and every line shows its name above its host and username.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.theme.statusGreen

@Composable
private fun LineItemContent(
    isActive: Boolean,
    line: Line
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is added only for the active line, so inactive rows start their text at the
        // left edge with no gap.
        if (isActive) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "Aktuell verbunden",
                modifier = Modifier
                    .padding(end = 10.dp)
                    .size(20.dp),
                tint = statusGreen
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = line.name,
                color = if (isActive) statusGreen else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            // The second text line joins host and username with a middle dot, for example
            // "example.org · demo".
            Text(
                text = "${line.host} · ${line.username}",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * One row of the line list: OK connects, a long press asks to delete. The active line, or the
 * first one when none is active, takes the start focus.
 */
@Composable
internal fun lineListItem(
    index: Int,
    line: Line,
    lines: List<Line>,
    activeLineId: String?,
    anfangsFokus: FocusRequester,
    onLineSelected: (Line) -> Unit,
    onRequestDelete: (Line) -> Unit,
) {
    val isActive = line.id == activeLineId
    // If any line matches activeLineId, only the active row gets the requester; otherwise row 0
    // does, so a stale id with three lines puts focus on index 0.
    val traegtAnfangsFokus = if (lines.any { it.id == activeLineId }) isActive else index == 0
    FocusableRow(
        onClick = { onLineSelected(line) },
        modifier = if (traegtAnfangsFokus) Modifier.focusRequester(anfangsFokus) else Modifier,
        onLongClick = { onRequestDelete(line) },
    ) {
        LineItemContent(isActive, line)
    }
}
