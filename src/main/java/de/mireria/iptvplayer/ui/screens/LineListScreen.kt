/*
 * Composable start screen that shows the stored lines and passes every user action to callbacks
 * supplied by the caller, so it holds no line data of its own. Its only local state is
 * pendingDelete: a delete request from a list item sets it, which opens a confirmation dialog, and
 * confirming or cancelling clears it again. The top bar starts a server sync or opens settings,
 * and the floating button starts adding a line. Above the list, status rows reflect syncState and
 * connectState, and an empty list shows a hint instead of the LazyColumn.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.LineConnectUiState
import de.mireria.iptvplayer.ui.LineSyncUiState
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus

/**
 * Startscreen: Auswahl der hinterlegten IPTV-Lines.
 * Neue Line über den Plus-Floating-Action-Button, Einstellungen oben.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LineListScreen(
    lines: List<Line>,
    syncState: LineSyncUiState,
    activeLineId: String?,
    connectState: LineConnectUiState = LineConnectUiState.Idle,
    onLineSelected: (Line) -> Unit,
    onAddLine: () -> Unit,
    onDeleteLine: (Line) -> Unit,
    onSyncFromServer: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Löschen einer Line erst nach Bestätigung – die Zugangsdaten müssten
    // danach neu eingetragen werden.
    var pendingDelete by remember { mutableStateOf<Line?>(null) }
    // The dialog exists only while pendingDelete is non-null, so setting it back to null on
    // dismiss, confirm or cancel removes the dialog on the next recomposition.
    pendingDelete?.let { line ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Line löschen?") },
            confirmButton = {
                TvKnopf({
                    // onDeleteLine receives the line captured by let, so clearing the state on the
                    // next line does not change which line is deleted.
                    onDeleteLine(line)
                    // Without this reset the dialog would stay open after deleting, still naming
                    // the removed line.
                    pendingDelete = null
                }) { Text("Löschen") }
            },
            dismissButton = {
                TvKnopf({ pendingDelete = null }) { Text("Abbrechen") }
            },
            text = { Text("„${line.name}" + "“ wird von diesem Gerät entfernt. Zugangsdaten müssten danach neu eingetragen werden.") }
        )
    }

    // Created once at screen level rather than per item, so the same value reaches every
    // lineListItem call together with that item's index.
    val anfangsFokus = rememberAnfangsFokus()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("IPTV-Lines") },
                actions = {
                    IconButton(
                        onClick = onSyncFromServer,
                        modifier = Modifier.fokusRahmen(form = CircleShape, ringfarbe = accentGold)
                    ) {
                        Icon(Icons.Default.Sync, contentDescription = "Lines vom Server holen")
                    }
                    IconButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.fokusRahmen(form = CircleShape, ringfarbe = accentGold)
                    ) {
                        Icon(Icons.Default.Settings, contentDescription = "Einstellungen")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddLine, modifier = Modifier.fokusRahmen(form = CircleShape, fuellungImFokus = accentGold)) {
                Icon(Icons.Default.Add, contentDescription = "Line hinzufügen")
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Only the Error case of syncState adds a row here; any other sync state shows
            // nothing, and the list stays usable either way.
            if (syncState is LineSyncUiState.Error) {
                Text(
                    text = "Update-Server nicht erreichbar: ${syncState.message}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // Connecting shows a fixed progress text, Denied shows the state's own message in the
            // theme's error color, and Idle adds nothing; this row can appear together with the
            // sync error row, which sits above it.
            when (connectState) {
                is LineConnectUiState.Connecting -> Text(
                    text = "Verbinde …",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
                is LineConnectUiState.Denied -> Text(
                    text = connectState.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
                is LineConnectUiState.Idle -> Unit
            }
            // With no lines, a centered hint replaces the list, while the top bar and the plus
            // button from the Scaffold remain usable.
            if (lines.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Noch keine Line hinterlegt", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Über das Plus unten rechts eine IPTV-Line hinzufügen – " +
                                "am schnellsten geht das mit dem Playlist-Link des Anbieters, " +
                                "der Server, Benutzername und Passwort schon enthält",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by id so Compose keeps item state across removals and
                    // reordering, which requires ids to be unique within lines, as LazyColumn
                    // rejects duplicate keys. onRequestDelete only sets pendingDelete, so every
                    // deletion from the list goes through the confirmation dialog.
                    itemsIndexed(lines, key = { _, item -> item.id }) { index, item ->
                        lineListItem(index, item, lines, activeLineId, anfangsFokus, onLineSelected, onRequestDelete = { pendingDelete = it })
                    }
                }
            }
        }
    }
}
