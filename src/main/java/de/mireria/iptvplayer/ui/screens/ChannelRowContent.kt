/*
 * Lays out one channel row: a logo beside a column whose first line holds an optional pin icon, a
 * prefixed channel name and the current program's time span. A second line with the program title
 * and a progress bar appears only when a current program is known. The bar's position is computed
 * from the passed-in now state, so the row recomposes and the bar moves whenever that state's
 * value changes.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.ui.components.Picon
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.surfaceVariantDark
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.formatEpgTime
import de.mireria.iptvplayer.ui.util.sendername

// Inhalt einer Senderzeile –
// Picon + Senderziffer + Name + „von–bis" + Sendungstitel + Fortschritt.
@Composable
internal fun ChannelRowContent(
    channel: Channel,
    nowPlaying: EpgProgram?,
    isPinned: Boolean,
    favoritesOnly: Boolean,
    extraFavoritesOnly: Boolean,
    index: Int,
    now: MutableLongState
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Picon(channel.logoUrl)
        // A weight of 1 gives this column all width left after the logo, so the texts inside can
        // ellipsize instead of pushing the row wider.
        Column(modifier = Modifier
            .padding(start = 12.dp)
            .weight(1f)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The pin sits in the same row ahead of the name, so a pinned channel's name
                // starts 20dp further right (16dp icon plus 4dp padding).
                if (isPinned) {
                    Icon(
                        Icons.Filled.PushPin, contentDescription = "Angeheftet",
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(16.dp),
                        tint = accentGold
                    )
                }
                // In either favorites view the prefix is the 1-based list position, so index 3
                // shows "4  " and the channel's own number is ignored. Otherwise the channel
                // number is used if present, else there is no prefix.
                val prefix = when {
                    favoritesOnly || extraFavoritesOnly -> "${index + 1}  "
                    channel.channelNumber != null -> "${channel.channelNumber}  "
                    else -> ""
                }
                // With fill = false the name keeps its natural width when short, so SpaceBetween
                // pushes the time span to the right edge. When the name is long it shrinks and
                // ellipsizes, leaving room for the time span.
                Text(
                    text = prefix + sendername(channel.name),
                    modifier = Modifier.weight(1f, fill = false),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                if (nowPlaying != null) {
                    Text(
                        "${formatEpgTime(nowPlaying.start)}–${formatEpgTime(nowPlaying.stop)}",
                        color = textSecondary,
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (nowPlaying != null) {
                val titel = nowPlaying.title
                // The duration is floored at 1, so a program whose stop is not after its start
                // cannot cause a division by zero.
                val total = (nowPlaying.stop - nowPlaying.start).coerceAtLeast(1)
                // Clamping keeps the bar empty before the start and full after the stop. Example:
                // start 1000, stop 4600 and now 2800 give total 3600, position 1800 and progress
                // 0.5. Now 5000 clamps to 3600, giving 1.0.
                val position = (now.longValue - nowPlaying.start).coerceIn(0, total)
                // Anteil der bereits gelaufenen Sendezeit
                val progress = remember(position, total) { { position.toFloat() / total } }
                Text(
                    text = titel,
                    color = textSecondary,
                    modifier = Modifier.padding(top = 2.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                // This uses the lambda overload of progress, so the fraction is read when the
                // indicator draws.
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .height(3.dp),
                    color = accentOrange,
                    trackColor = surfaceVariantDark,
                )
            }
        }
    }
}
