/*
 * Builds a form for adding one line: server URL, user name, password and a display name, typed in
 * directly or filled from a pasted playlist link that parsePlaylistLink splits into host and
 * credentials. All field text lives in local remembered state, and the caller receives only
 * trimmed values through onTestLogin and onSave. The caller drives login testing: its
 * LoginTestUiState disables the test button and shows a spinner while Testing, and
 * LoginResultMessage renders a Result. A separate button only invokes onOpenPhoneEntry.
 */
package de.mireria.iptvplayer.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.net.XtreamLoginResult
import de.mireria.iptvplayer.data.util.parsePlaylistLink
import de.mireria.iptvplayer.ui.LoginTestUiState
import de.mireria.iptvplayer.ui.components.TvKnopf

@Composable
fun AddLineScreen(
    loginTestState: LoginTestUiState,
    onTestLogin: (host: String, username: String, password: String) -> Unit,
    onSave: (name: String, host: String, username: String, password: String) -> Unit,
    onOpenPhoneEntry: () -> Unit = {},
) {
    // The fields are kept with remember, so they survive recomposition but not leaving the
    // composition, and nothing is stored until onSave is called.
    var name by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    // linkError marks a link that parsePlaylistLink rejected, and it is cleared as soon as the
    // link text changes or a later parse succeeds.
    var linkError by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Neue Line hinzufügen", style = MaterialTheme.typography.titleLarge)

        // Eingabe am Handy: Adresse und PIN anzeigen, Lines dort im selben WLAN eintippen.
        TvKnopf(onClick = onOpenPhoneEntry, modifier = Modifier.fillMaxWidth()) {
            Text("Am Handy eingeben (Adresse + PIN anzeigen)")
        }
        Text(
            "Zeigt eine Adresse und eine PIN an. Am Handy im selben WLAN aufrufen, " +
                "dort die Lines eintippen – auch mehrere auf einmal.",
            style = MaterialTheme.typography.bodyMedium,
        )

        // Playlist-Link einfügen und in die Felder darunter übernehmen.
        OutlinedTextField(
            value = link,
            onValueChange = { link = it; linkError = false },
            label = { Text("Playlist-Link einfügen") },
            placeholder = { Text("http://server:8080/get.php?username=…&password=…") },
            isError = linkError,
            supportingText = {
                Text(
                    if (linkError)
                        "Darin stecken kein Benutzername und Passwort – bitte die Felder unten ausfüllen."
                    else
                        "Einfügen und übernehmen – füllt die drei Felder darunter aus.",
                )
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        TvKnopf(
            onClick = {
                val parsed = parsePlaylistLink(link)
                if (parsed == null) {
                    // A null parse leaves host, username and password as they were, so earlier
                    // input is kept and only the supporting text switches to the error message.
                    linkError = true
                } else {
                    host = parsed.host
                    username = parsed.username
                    password = parsed.password
                    if (name.isBlank()) name = Uri.parse(parsed.host).host.orEmpty()
                    linkError = false
                }
            },
            enabled = link.isNotBlank(),
        ) { Text("Adresse übernehmen") }

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("Server-URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Benutzername") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Passwort") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // canTest only checks for non-blank text, so values made only of spaces fail it. The state
        // itself is not trimmed: the displayed text keeps its spaces, and the callbacks trim it
        // before handing it on.
        val canTest = host.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The button is disabled while a test runs, so a second request cannot start before
            // the state leaves Testing.
            TvKnopf(
                onClick = { onTestLogin(host.trim(), username.trim(), password.trim()) },
                enabled = canTest && loginTestState !is LoginTestUiState.Testing,
            ) {
                Text("Login testen")
            }
            if (loginTestState is LoginTestUiState.Testing) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
        }

        // Only a Result state shows a message. During Testing the previous message is hidden until
        // the new result arrives.
        if (loginTestState is LoginTestUiState.Result) {
            LoginResultMessage(loginTestState.result)
        }

        // Saving needs the same three values as testing plus a name, but it does not require a
        // successful login test first.
        TvKnopf(
            onClick = { onSave(name.trim(), host.trim(), username.trim(), password.trim()) },
            enabled = name.isNotBlank() && canTest,
        ) {
            Text("Line speichern")
        }
    }
}

@Composable
private fun LoginResultMessage(result: XtreamLoginResult) {
    // Success adds the expiry only when expiresAt is non-null. Rejected and Error both use the
    // secondary colour and differ only in their text.
    when (result) {
        is XtreamLoginResult.Success -> Text(
            "✓ Verbunden – Status: ${result.status}" +
                (result.expiresAt?.let { " · gültig bis $it" } ?: ""),
            color = MaterialTheme.colorScheme.primary,
        )
        is XtreamLoginResult.Rejected -> Text(
            "Login abgelehnt (Status: ${result.status}) – Zugangsdaten prüfen",
            color = MaterialTheme.colorScheme.secondary,
        )
        is XtreamLoginResult.Error -> Text(
            "Verbindung fehlgeschlagen: ${result.message}",
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}
