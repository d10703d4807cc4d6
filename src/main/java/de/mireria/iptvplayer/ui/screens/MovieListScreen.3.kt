package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.mireria.iptvplayer.data.model.VodItem
import de.mireria.iptvplayer.ui.components.FocusableTile
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.statusGreen
import de.mireria.iptvplayer.ui.theme.surfaceVariantDark
import de.mireria.iptvplayer.ui.theme.textSecondary

// Poster tile of a movie: its logo over a placeholder icon, markers for favourite and
// watched, an optional remove button and the title below.
@Composable
fun MoviePosterTile(
    movie: VodItem,
    isFavorite: Boolean,
    isWatched: Boolean = false,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // The tile handles focus and activation; onRemove is passed on as well, besides drawing the
    // icon here.
    FocusableTile(
        onClick = onClick,
        modifier = modifier,
        onFocusChanged = onFocusChanged,
        onRemove = onRemove,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // Placeholder background with rounded corners; at full width the 2:3 ratio gives a
                // portrait frame, e.g. a 120dp wide tile is 180dp high.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f)
                        .background(
                            surfaceVariantDark,
                            RoundedCornerShape(4.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Movie,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = textSecondary,
                    )
                }
                // Drawn after the placeholder box in the same Box, so a loaded poster paints over
                // the movie icon, and the icon stays visible while loading or when logoUrl yields
                // nothing. Its 2:3 ratio has to match the placeholder's, or one would show around
                // the other.
                AsyncImage(
                    model = movie.logoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f),
                    contentScale = ContentScale.Crop,
                )
                // Passing onRemove makes the delete icon appear; it sits inside the poster at the
                // bottom end, so the favourite and watched markers at the top never cover it.
                onRemove?.let { remove ->
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "Aus dem Verlauf entfernen",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .fokusRahmen(CircleShape)
                            .background(Color(0xCC0A0F14), CircleShape)
                            .clickable(onClick = remove)
                            .padding(5.dp)
                            .size(18.dp),
                        tint = Color.White,
                    )
                }
                // Only markers here; taps go to the surrounding tile's onClick, and only the
                // remove icon has its own clickable.
                if (isFavorite) {
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = "Favorit",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(18.dp),
                        tint = accentTeal,
                    )
                }
                // Watched and favourite markers take opposite top corners, so both can show at
                // once without overlapping.
                if (isWatched) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = "Gesehen",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                            .size(18.dp),
                        tint = statusGreen,
                    )
                }
            }
            // At most two lines so that tiles with long names keep an even height in the grid; the
            // rest is cut off with an ellipsis.
            Text(
                text = movie.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
