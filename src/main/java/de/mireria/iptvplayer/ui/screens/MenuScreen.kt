/*
 * Builds the settings menu as a scrollable column of seven entries, each a MenuEntry that forwards
 * its click to one of the callbacks passed to MenuScreen. The screen keeps no state of its own:
 * the parental-lock flag only changes one label, and the caller decides what each callback opens.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus

/**
 * Einstellungs-Menü.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuScreen(
    onOpenLines: () -> Unit,
    onOpenPlayerSettings: () -> Unit,
    onOpenVersion: () -> Unit,
    onOpenFavoritesLists: () -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenCategoryOrder: () -> Unit = {},
    onOpenParentalLock: () -> Unit = {},
    parentalLockActive: Boolean = false,
) {
    // The requester is attached only to the first entry below, so that entry is the one it
    // targets.
    val anfangsFokus = rememberAnfangsFokus()
    // The padding given by Scaffold is applied first so the list starts below the top bar.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Menü") }) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Moving the focusRequester to another entry changes which row the requester points
            // at.
            MenuEntry(Icons.Filled.VpnKey, "Zugangsdaten", onOpenLines, Modifier.focusRequester(anfangsFokus))
            MenuEntry(Icons.Filled.Star, "Favoritenlisten", onOpenFavoritesLists)
            // With the default empty callback this entry and the parental-lock entry still show
            // and react to clicks, but nothing happens.
            MenuEntry(Icons.Filled.Sort, "Gruppen sortieren", onOpenCategoryOrder)
            // parentalLockActive only adds "(an)" to the label; the click target stays the same
            // either way.
            MenuEntry(
                Icons.Filled.Lock,
                if (parentalLockActive) "Kindersicherung (an)" else "Kindersicherung",
                onOpenParentalLock,
            )
            MenuEntry(Icons.Filled.Tune, "Player-Einstellungen", onOpenPlayerSettings)
            MenuEntry(Icons.Filled.FiberManualRecord, "Aufnahmen", onOpenRecordings)
            MenuEntry(Icons.Filled.SystemUpdate, "Version & Update", onOpenVersion)
        }
    }
}

/**
 * Shared row layout for every menu item; the optional modifier is passed through to FocusableRow,
 * which is how the first entry gets its focus requester.
 */
@Composable
private fun MenuEntry(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FocusableRow(onClick, modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The content description is null because the label text next to the icon already
            // names the entry.
            Icon(icon, contentDescription = null, tint = accentTeal)
            // The 12dp start padding keeps the label clear of the icon.
            Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 12.dp))
        }
    }
}
