package de.mireria.iptvplayer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Held as a composable lambda so it can be passed straight into an icon slot. The description is
 * read aloud by accessibility services.
 */
val searchClearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Suche leeren",
    )
}
