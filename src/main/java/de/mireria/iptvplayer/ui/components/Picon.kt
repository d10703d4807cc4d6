package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.mireria.iptvplayer.ui.theme.surfaceVariantDark

/** Senderlogo in fester Größe; ohne [logoUrl] bleibt die Fläche leer, damit Namen bündig stehen. */
@Composable
fun Picon(logoUrl: String?, size: Dp = 40.dp) {
    Box(
        Modifier.size(size).background(surfaceVariantDark, RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (logoUrl != null) {
            AsyncImage(model = logoUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}
