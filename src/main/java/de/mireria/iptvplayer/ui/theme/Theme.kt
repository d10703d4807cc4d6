/*
 * Builds one dark Material colour scheme from the palette colours and runs all content inside it.
 * It also sets the default content colour, so any Text without its own colour is drawn in
 * textPrimary.
 */
package de.mireria.iptvplayer.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Orange fills both the tertiary and the error role; content drawn on gold or teal uses
 * backgroundDark for contrast.
 */
private val farben = darkColorScheme(
    primary = accentGold,
    onPrimary = backgroundDark,
    secondary = accentTeal,
    onSecondary = backgroundDark,
    tertiary = accentOrange,
    background = backgroundDark,
    onBackground = textPrimary,
    surface = backgroundDark,
    onSurface = textPrimary,
    surfaceVariant = surfaceVariantDark,
    onSurfaceVariant = textSecondary,
    error = accentOrange,
)

/** Dunkles App-Theme; Text ohne eigene Farbe ist auch außerhalb eines Scaffolds hell. */
@Composable
fun IptvPlayerTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = farben) {
    // Without this provider, Text outside a Scaffold or Surface would not get onBackground from
    // the scheme.
    CompositionLocalProvider(LocalContentColor provides textPrimary, content = content)
}
