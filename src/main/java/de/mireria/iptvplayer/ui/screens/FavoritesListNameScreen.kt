/*
 * Shows a TV screen for renaming the freely named favorites list. The name input is prefilled with
 * currentName and receives focus once it is ready. The save button sends the trimmed input to
 * onSave, but only when the input is non-blank and differs from the current name. The typed text
 * is kept locally until save and is never written back on its own.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.components.TvTopAppBar
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/** Screen: Name der frei benennbaren Favoritenliste. */
@Composable
fun FavoritesListNameScreen(
    currentName: String,
    onSave: (String) -> Unit,
) {
    // Keyed on currentName, so a new name from the caller resets the field. Otherwise the typed
    // text survives recompositions.
    var nameInput by remember(currentName) { mutableStateOf(currentName) }
    val focusRequester = remember { FocusRequester() }

    // The Unit key runs this only once, on first composition, and not on every keystroke.
    LaunchedEffect(Unit) { focusRequester.requestFocusWhenReady() }
    // Uses the same requester that the text field attaches below, so any focus restored here lands
    // on the name input.
    focusRequester.RestoreOnResumeOrWake()

    Scaffold(
        topBar = {
            TvTopAppBar(title = "Listen-Name")
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Unter diesem Namen erscheint die Liste als eigene Kachel neben \"Favoriten\" " +
                    "bei Live-TV und im Schnellmenü des Players.",
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary,
                modifier = Modifier.padding(bottom = 20.dp),
            )
            OutlinedTextField(
                value = nameInput,
                onValueChange = { nameInput = it },
                label = { Text("Name der Liste") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
            )
            // Only the input is trimmed, not currentName. With currentName "Sport", the input "
            // Sport " trims to "Sport" and disables the button. "   " is blank and disables it
            // too. "Sport 2" enables it.
            val speichern = nameInput.isNotBlank() && nameInput.trim() != currentName
            // The click calls onSave with the trimmed text.
            TvKnopf(
                onClick = { onSave(nameInput.trim()) },
                modifier = Modifier.padding(top = 16.dp),
                enabled = speichern,
            ) { Text("Speichern") }
        }
    }
}
