/*
 * Renders one row with a two-step clear button for the recent list and a hint text beside it. The
 * caller owns the armed flag: while it is false a press calls onArm, and while it is true a press
 * calls onConfirm. So the caller must set armed to true after onArm before a second press can
 * confirm. When armed, the button's background, icon and label turn orange. The side text shows
 * notice in green when one is given, otherwise a fixed hint in the secondary color.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.statusGreen
import de.mireria.iptvplayer.ui.theme.textSecondary

/**
 * Zwei-Stufen-Löschbestätigung für die Verlaufsliste.
 *
 * 1. Standard: Knopf „Verlauf leeren" + Hilfetext rechts
 *    „Einzeln: Mülleimer antippen oder OK lang drücken".
 * 2. Nach dem ersten Druck ([onArm]) zeigt der Knopf „Wirklich alles leeren?" in Orange;
 *    der zweite Druck ruft [onConfirm] auf.
 */
@Composable
fun RecentListControls(
    armed: Boolean,
    onArm: () -> Unit,
    onConfirm: () -> Unit,
    /** Bestätigungs-Text nach dem Leeren — sonst der feste Hilfetext. */
    notice: String? = null,
    /** Wird auf den Leeren-Knopf gesetzt. */
    knopfModifier: Modifier = Modifier,
) {
    // Erster Druck schärft, erst der zweite Druck bestätigt.
    val toggle = remember(armed, onConfirm, onArm) {
        { if (armed) onConfirm() else onArm() }
    }
    // The outer row fills the width, and the 14 dp spacing keeps the button and the hint text
    // apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because knopfModifier is chained after the fixed 230 dp width, caller modifiers apply on
        // top of it. When unarmed, containerColor is null, so FocusableRow picks the background.
        FocusableRow(
            onClick = toggle,
            modifier = Modifier
                .width(230.dp)
                .then(knopfModifier),
            containerColor = if (armed) accentOrange.copy(alpha = 0.28f) else null,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon and label share this one color, so both switch together when armed changes.
                val inhaltsfarbe = if (armed) accentOrange else Color.White
                // The icon has no content description, since the text label beside it names the
                // action.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = inhaltsfarbe,
                )
                Text(
                    text = if (armed) "Wirklich alles leeren?" else "Verlauf leeren",
                    modifier = Modifier.padding(start = 8.dp),
                    color = inhaltsfarbe,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // A non-null notice replaces the fixed hint, and the same null check also selects green
        // over the secondary color.
        Text(
            text = notice ?: "Einzeln: Mülleimer antippen oder OK lang drücken",
            color = if (notice != null) statusGreen else textSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
