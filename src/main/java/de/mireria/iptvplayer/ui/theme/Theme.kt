package de.mireria.iptvplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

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

@Composable
fun IptvPlayerTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = farben, content = content)
