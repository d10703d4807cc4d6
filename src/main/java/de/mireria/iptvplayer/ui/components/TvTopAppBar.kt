package de.mireria.iptvplayer.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** Titelleiste eines Schirms; Farben aus dem dunklen App-Theme. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TvTopAppBar(title: String) {
    TopAppBar(title = { Text(title) })
}
