/*
 * Shows one drawable over all the space it is given, as a background.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import de.mireria.iptvplayer.R

/**
 * Zeigt die Splash-Grafik bildschirmfüllend als Hintergrund.
 */
@Composable
fun ConnectingBackgroundScreen() {
    // Crop scales the image until it covers both sides and cuts off the overflow, so no empty bars
    // show; the null description marks it as decoration.
    Image(
        painter = painterResource(R.drawable.bg_splash),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}
