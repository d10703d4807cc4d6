/*
 * Shows a floating, non-focusable popup that lets a phone send search text to this screen. A
 * LineEntryServer in search mode is created once and started when the panel enters composition.
 * While it runs, its state picks the popup content: a start notice, an error, or a QR code plus
 * the address and PIN. Text arriving from the phone is passed to onSuche, and HandySucheTracker
 * holds a closer so Back can dismiss the panel. Leaving composition unregisters that closer and
 * stops the server.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import de.mireria.iptvplayer.data.net.EntryModus
import de.mireria.iptvplayer.data.net.LineEntryServer
import de.mireria.iptvplayer.data.net.LineEntryServerState
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.backgroundDark
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.util.HandySucheTracker

import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Schwebendes Fenster, das eine Suche für [titel] ans Handy reicht. Die Seite
 * bleibt bedienbar, also tippt man am Handy und sieht die Treffer hier. Zurück
 * schließt das Fenster, siehe [HandySucheTracker].
 */
@Composable
fun HandySuchePanel(
    titel: String,
    onSuche: (String) -> Unit,
    onSchliessen: () -> Unit,
) {
    // Remembered without keys, so the server keeps the titel from the first composition even if
    // titel changes later.
    val server = remember { LineEntryServer(EntryModus.Suche, titel) }
    val scope = rememberCoroutineScope()
    // Recomposes the popup each time the server moves between Starting, Failed and Running.
    val state by server.state.collectAsState()
    // The effect below runs only once, so these holders let its long-lived callbacks always call
    // the newest onSuche and onSchliessen.
    val aktuellesOnSuche = rememberUpdatedState(onSuche)
    val aktuellesSchliessen = rememberUpdatedState(onSchliessen)

    // The Unit key ties the server's lifetime and the tracker registration to the panel's presence
    // in composition, not to any parameter.
    DisposableEffect(Unit) {
        // Each text from the phone is relaunched on the composition's scope rather than calling
        // onSuche directly inside the server's callback.
        server.start(scope) { text ->
            scope.launch { aktuellesOnSuche.value(text) }
        }
        // Kept in one val so the identical lambda instance is passed to both registrieren and
        // abmelden.
        val schliesser: () -> Unit = { aktuellesSchliessen.value() }
        HandySucheTracker.registrieren(schliesser)
        // Unregisters first, so the tracker no longer holds a closer for a panel whose server is
        // shutting down.
        onDispose {
            HandySucheTracker.abmelden(schliesser)
            server.stop()
        }
    }

    val kante = handySucheKante()
    val density = LocalDensity.current
    // Shifts the popup 16dp in from the right edge and 76dp down from the top, both converted to
    // whole pixels.
    val versatz = IntOffset(
        x = with(density) { -16.dp.roundToPx() },
        y = with(density) { 76.dp.roundToPx() },
    )
    // Not focusable, and neither back press nor outside taps dismiss it, so the page underneath
    // keeps input and closing goes only through onSchliessen.
    Popup(
        alignment = Alignment.TopEnd,
        offset = versatz,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = backgroundDark.copy(alpha = 0.96f),
            border = BorderStroke(1.dp, accentGold.copy(alpha = 0.5f)),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "$titel am Handy suchen",
                    style = MaterialTheme.typography.titleMedium,
                    color = accentGold,
                )
                when (val aktuelle = state) {
                    is LineEntryServerState.Starting -> Text(
                        text = "Server wird gestartet …",
                        color = textSecondary,
                    )
                    is LineEntryServerState.Failed -> Text(
                        text = "Ging nicht: ${aktuelle.message}",
                        color = accentOrange,
                        modifier = Modifier.width(kante),
                    )
                    is LineEntryServerState.Running -> {
                        // The link carries the server address and the PIN as the p query
                        // parameter, so a scan opens the entry page with the PIN already in the
                        // link.
                        QrCode(
                            inhalt = "http://${aktuelle.address}/?p=${aktuelle.pin}",
                            kantenlaenge = kante,
                        )
                        // Limited to the QR code's width so long text wraps under the code instead
                        // of widening the panel.
                        Text(
                            text = "Handy im selben WLAN: abscannen und dort tippen – die " +
                                "Treffer erscheinen hier. Zurück schließt das Fenster.",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(kante),
                        )
                        Text(
                            text = "oder von Hand: ${aktuelle.address} · PIN ${aktuelle.pin}",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(kante),
                        )
                    }
                }
            }
        }
    }
}

/** Kantenlänge des QR-Codes: die halbe kürzere Bildschirmseite, höchstens 300. */
@Composable
fun handySucheKante(): Dp {
    // Uses the configuration's screen size in dp, so the result follows rotation and window
    // changes.
    val configuration = LocalConfiguration.current
    // Example: a 411×891dp phone gives 411·0.5 = 205.5dp; a 1280×800dp screen gives 400dp, which
    // is capped at 300dp.
    return (min(
        configuration.screenHeightDp,
        configuration.screenWidthDp
    ) * 0.5f)
        .dp.coerceAtMost(300.dp)
}

/** Breite des Panels: der QR-Code plus Polsterung. */
@Composable
fun handySucheFensterBreite(): Dp = handySucheKante() + 48.dp
