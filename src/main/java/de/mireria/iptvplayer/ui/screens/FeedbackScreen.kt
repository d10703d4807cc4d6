/*
 * Collects a free-text report on a TV screen and sends it through FeedbackApi.melden. The text is
 * typed into a field or arrives from a phone that scans a QR code served by a LineEntryServer.
 * FeedbackScreen keeps its state in remembered values: laeuft marks a send in flight, geschafft a
 * delivered report, meldung the last failure reason, and handyOffen whether the phone entry is
 * shown. Both the send button and the phone callback reach the network through sendeBericht. Focus
 * handling returns D-pad focus to the send button after entry, resume, keyboard close and leaving
 * the field, while HandyEingabe ties the server's lifetime to its own composition.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible

import de.mireria.iptvplayer.data.net.EntryModus
import de.mireria.iptvplayer.data.net.FeedbackApi
import de.mireria.iptvplayer.data.net.LineEntryServer
import de.mireria.iptvplayer.data.net.LineEntryServerState
import de.mireria.iptvplayer.ui.components.QrCode
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.FokusLage
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Schickt einen Diagnosebericht ueber die FeedbackApi. Der Text kommt von der
 * TV-Tastatur oder per QR-Code vom Handy.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun FeedbackScreen(onFertig: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fokusManager = LocalFocusManager.current
    var text by remember { mutableStateOf("") }
    var laeuft by remember { mutableStateOf(false) }
    var meldung by remember { mutableStateOf<String?>(null) }
    var geschafft by remember { mutableStateOf(false) }
    var handyOffen by remember { mutableStateOf(false) }
    val handyFokus = remember { FocusRequester() }
    val sendenFokus = remember { FocusRequester() }

    // The guard allows one send at a time and none after success. The return value only says
    // whether a send was started, not whether it arrived, because the launched coroutine is not
    // awaited; the phone callback passes this value back to the server.
    fun sendeBericht(inhalt: String): Boolean {
        if (laeuft || geschafft) return false
        laeuft = true
        meldung = null
        scope.launch {
            // Angekommen sets geschafft, which hides the phone button and entry, disables the
            // field and swaps the send button for the Fertig button. Fehlgeschlagen stores the
            // reason, which is shown below the button, and the typed text stays in the field.
            when (val e = FeedbackApi.melden(context, inhalt)) {
                is FeedbackApi.Ergebnis.Angekommen -> geschafft = true
                is FeedbackApi.Ergebnis.Fehlgeschlagen -> meldung = e.grund
            }
            // Reset after either outcome, so the button works again after a failure; after
            // success, geschafft alone keeps blocking further sends.
            laeuft = false
        }
        return true
    }

    // Fokus auf den Senden-Knopf, beim Einstieg und sobald sich laeuft/geschafft aendert.
    LaunchedEffect(laeuft, geschafft) { sendenFokus.requestFocusWhenReady() }

    // Nach Resume oder Aufwachen den Fokus auf den Senden-Knopf zurueckholen.
    sendenFokus.RestoreOnResumeOrWake()

    // Schliesst sich die Bildschirmtastatur, den Fokus vom Feld nehmen und wieder auf
    // den Senden-Knopf legen.
    val tastaturSichtbar = WindowInsets.isImeVisible
    // Records that the keyboard really was open, so focus is only moved on an open-to-closed
    // change and not on first composition, where isImeVisible is already false.
    var tastaturWarOffen by remember { mutableStateOf(false) }
    LaunchedEffect(tastaturSichtbar) {
        if (tastaturSichtbar) {
            tastaturWarOffen = true
        } else if (tastaturWarOffen) {
            tastaturWarOffen = false
            // Focus is dropped from the field first so the following request can move it onto the
            // button.
            fokusManager.clearFocus()
            sendenFokus.requestFocusWhenReady()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Feedback") },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Schickt Bernd einen Bericht: Version, Gerät, Android-Version, die " +
                    "Speicherlage und die letzten Einträge aus den drei Protokollen. " +
                    "Zugangsdaten und Sender-Adressen gehen nicht mit.",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            if (!geschafft) {
                // Toggles the phone entry and then requests focus back on this same button after
                // recomposition, so the D-pad stays on the toggle while the entry appears or
                // disappears below it.
                TvKnopf(onClick = {
                    fokusManager.clearFocus()
                    handyOffen = !handyOffen
                    scope.launch { handyFokus.requestFocusWhenReady() }
                }, modifier = Modifier.focusRequester(handyFokus)) {
                    Text(if (handyOffen) "Handy-Eingabe schließen" else "Am Handy schreiben")
                }
            }

            if (handyOffen && !geschafft) {
                // Whether sofort is set or not, the received text replaces the field content and
                // the entry closes, which disposes HandyEingabe and stops its server. With sofort
                // the result of sendeBericht is returned, for example false if a send is already
                // running; otherwise true.
                HandyEingabe(onText = { empfangen, sofort ->
                    text = empfangen
                    handyOffen = false
                    if (sofort) sendeBericht(empfangen) else true
                })
            }

            // Local copy of meldung so the null check below can smart-cast it.
            val s = meldung
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth()
                    .onFocusChanged {
                        // Verliert das Feld den Fokus und haelt sonst nichts einen,
                        // landet er nach kurzer Pause auf dem Senden-Knopf.
                        if (!it.isFocused) {
                            // The 300 ms pause gives focus time to settle on another element
                            // before FokusLage.hatFokus is checked.
                            scope.launch {
                                delay(300)
                                if (!FokusLage.hatFokus) sendenFokus.requestFocusWhenReady()
                            }
                        }
                    }
                    .onPreviewKeyEvent {
                        // Handling Down in the preview pass means it always leaves the field
                        // instead of going to the multi-line text field first; returning false
                        // lets every other key reach the field.
                        if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                            fokusManager.moveFocus(FocusDirection.Down)
                            true
                        } else {
                            false
                        }
                    },
                enabled = !laeuft && !geschafft,
                label = { Text("Bericht an Bernd") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { fokusManager.clearFocus() }),
                minLines = 3,
            )
            // Both branches attach sendenFokus, so the LaunchedEffect keyed on geschafft finds the
            // Fertig button once the report has arrived.
            if (geschafft) {
                Text(
                    "Angekommen. Danke – das spart eine Menge Rätselraten.",
                    color = accentTeal,
                    style = MaterialTheme.typography.bodyLarge,
                )
                TvKnopf(
                    onClick = onFertig,
                    modifier = Modifier.focusRequester(sendenFokus),
                ) { Text("Fertig") }
            } else {
                TvKnopf(
                    onClick = { sendeBericht(text) },
                    modifier = Modifier.focusRequester(sendenFokus).focusProperties {
                        // Up from the send button jumps over the text field straight to the phone
                        // toggle.
                        if (!geschafft) up = handyFokus
                    },
                ) { Text(if (laeuft) "Wird geschickt…" else "Bericht schicken") }
            }
            // The failure text stays visible until the next sendeBericht call clears meldung.
            if (s != null) {
                Text(
                    "Hat nicht geklappt: $s\nDer Text bleibt stehen – einfach später noch " +
                        "einmal versuchen.",
                    color = accentOrange,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * QR-Eingabe vom Handy ueber den LineEntryServer im Text-Modus. Der Server laeuft,
 * solange die Eingabe angezeigt wird.
 */
@Composable
private fun HandyEingabe(onText: (String, Boolean) -> Boolean) {
    // Created once per appearance of the entry, in text mode; a fresh server is built each time
    // handyOffen turns true again.
    val server = remember { LineEntryServer(EntryModus.Text) }
    val scope = rememberCoroutineScope()
    val state by server.state.collectAsState()
    // Keyed on Unit, so the server starts once when the entry appears and stops when it leaves
    // composition, either because handyOffen turns false or because geschafft becomes true. The
    // onText passed at start is the one the server keeps.
    DisposableEffect(Unit) {
        server.start(scope, onText = onText)
        onDispose { server.stop() }
    }
    // Each server state maps to its own view; only Running shows the QR code and the connection
    // data.
    when (val current = state) {
        is LineEntryServerState.Starting ->
            Text("Server wird gestartet …", color = textSecondary)
        is LineEntryServerState.Failed ->
            Text("Ging nicht: ${current.message}", color = accentOrange)
        is LineEntryServerState.Running -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The QR code encodes the server address plus the PIN as a query parameter; the same
            // two values are printed below for manual entry.
            QrCode("http://${current.address}/?p=${current.pin}")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Mit dem Handy abscannen und dort schreiben. „Bericht abschicken" +
                        "“ schickt ihn gleich los – dann ist hier nichts mehr zu tun. " +
                        "Der zweite Knopf schreibt ihn nur ins Feld, zum Nachlesen.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Handy und Fernseher müssen im selben WLAN sein.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "oder von Hand: ${current.address}, PIN ${current.pin}",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
