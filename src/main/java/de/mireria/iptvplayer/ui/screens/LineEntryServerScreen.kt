/*
 * Composable screen that starts a LineEntryServer when it enters the composition and stops it when
 * it leaves. It collects the server's state and received-count flows as Compose state, so each
 * emission recomposes the screen. While starting it shows a spinner. While running it shows a QR
 * code, the address and the PIN. On failure it shows the error message. Lines that arrive are
 * handed to the caller through the callback given to start.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.R
import de.mireria.iptvplayer.data.net.IncomingLine
import de.mireria.iptvplayer.data.net.LineEntryServer
import de.mireria.iptvplayer.data.net.LineEntryServerState
import de.mireria.iptvplayer.ui.components.QrCode
import de.mireria.iptvplayer.ui.components.TvTopAppBar
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.surfaceVariantDark
import de.mireria.iptvplayer.ui.theme.textSecondary

/**
 * Runs a small local web server ([LineEntryServer]) while shown and displays its address,
 * PIN and a QR code, so lines can be entered from a phone's browser. Received lines are
 * passed on through [onLinesReceived].
 */
@Composable
fun LineEntryServerScreen(onLinesReceived: (List<IncomingLine>) -> Unit) {
    // This scope is cancelled when the screen leaves the composition, so any work the server
    // launches in it ends no later than that.
    val scope = rememberCoroutineScope()

    // One server per visit to this screen; it is stopped again when the screen leaves
    // the composition.
    val server = remember { LineEntryServer() }
    val serverState by server.state.collectAsState()
    val received by server.received.collectAsState()

    // The key is the remembered server, so the effect runs once per stay in the composition: start
    // is called once and stop runs on dispose. The onLinesReceived captured here is the one from
    // the first composition, and a different lambda passed on a later recomposition is not handed
    // to the server.
    DisposableEffect(server) {
        server.start(scope, onLinesReceived)
        onDispose { server.stop() }
    }

    Scaffold(topBar = { TvTopAppBar(title = stringResource(R.string.wifi_entry_title)) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Binding the state to s lets each branch read that state's own fields, such as
            // address, pin and message.
            when (val s = serverState) {
                is LineEntryServerState.Starting -> {
                    CircularProgressIndicator()
                    Text(
                        text = "Server wird gestartet \u2026",
                        color = textSecondary,
                    )
                }

                is LineEntryServerState.Running -> {
                    Text(
                        text = "Mit dem Handy abscannen:",
                        color = textSecondary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    QrCode(inhalt = "http://${s.address}/?p=${s.pin}")
                    Text(
                        text = "oder von Hand im Browser aufrufen und die PIN eintippen:",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Address and PIN are repeated in large type for manual entry, where the PIN
                    // must be typed in by hand.
                    BigValue(value = s.address)
                    BigValue(value = s.pin)
                    Text(
                        text = "Handy und Fernseher m\u00fcssen im selben WLAN sein. Der Server l\u00e4uft nur, solange diese Seite offen ist \u2013 mit Zur\u00fcck wird er wieder geschlossen.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = textSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The confirmation appears only after at least one line has arrived, so a
                    // count of zero shows nothing.
                    if (received > 0) {
                        Text(
                            text = "$received Line(s) angekommen und gespeichert.",
                            modifier = Modifier.padding(top = 16.dp),
                            color = accentTeal,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }

                is LineEntryServerState.Failed -> {
                    Text(
                        text = "Der Server lie\u00df sich nicht starten",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The server's failure message is shown as is, below the fixed heading.
                    Text(text = s.message, color = textSecondary)
                }
            }
        }
    }
}

/** Shows a single value (the address or the PIN) in large type. */
@Composable
private fun BigValue(value: String) {
    // Background comes before padding in the modifier chain, so the vertical padding lies inside
    // the rounded, coloured area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceVariantDark, RoundedCornerShape(10.dp))
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = value,
            color = accentGold,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}
