/*
 * Renders a player settings page built for remote-control navigation: a focus-highlight strength
 * with a live scaled preview, an intro-detection toggle, an audio offset stepper, and a list of
 * diagnostic pages. The screen stores no setting values of its own. Every value comes in as a
 * parameter and every change leaves through a callback, so the caller must pass the new value back
 * in before the shown numbers move. The outer column takes focus on entry. While the column itself
 * holds focus, Left/Right change the highlight value directly and Down hands focus to the first
 * button row.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.data.audio.TonVersatzProcessor
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/**
 * The defaults are no-op callbacks, so a diagnostic entry or control left unwired by the caller
 * does nothing when selected. focusScalePercent is kept within 1..25 by both the keys and the
 * buttons, and tonVersatzMs is stepped by 25 ms within ±500.
 */
@Composable
fun PlayerSettingsScreen(
    focusScalePercent: Int,
    onFocusScalePercentChange: (Int) -> Unit,
    onOpenZapTime: () -> Unit = {},
    onOpenFreezeLog: () -> Unit = {},
    onOpenPlaybackErrors: () -> Unit = {},
    onOpenSpeicher: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenCrashLog: () -> Unit = {},
    onOpenKeyDiagnostics: () -> Unit = {},
    introErkennung: Boolean = false,
    onIntroErkennungChange: (Boolean) -> Unit = {},
    tonVersatzMs: Int = 0,
    onTonVersatzMsChange: (Int) -> Unit = {},
    roomName: String = "",
    onRoomNameChange: (String) -> Unit = {},
    roomCode: String = "",
    onRoomCodeChange: (String) -> Unit = {},
) {
    // This requester is attached to the root column. LaunchedEffect(Unit) runs once each time the
    // screen enters composition, so the first focus lands on the column itself rather than on a
    // child.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocusWhenReady() }
    // The same requester is handed to RestoreOnResumeOrWake, so the initial request and that
    // helper both target the root column.
    focusRequester.RestoreOnResumeOrWake()
    // This requester is attached to the first button row below, and it is the target of the Down
    // key when the root has focus.
    val ersterKnopf = remember { FocusRequester() }
    // This mirrors isFocused, not hasFocus, so it is true only while the column itself is focused.
    // A focused child button leaves it false, which is how Down from the root is told apart from
    // Down inside the content.
    var rootHasFocus by remember { mutableStateOf(false) }

    Scaffold(topBar = { Text("Player-Einstellungen") }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { rootHasFocus = it.isFocused }
                .focusable()
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyUp) return@onKeyEvent false
                    // Only KeyUp is handled, and KeyDown is returned as unconsumed, so presses
                    // pass on and this handler reacts on release. Keys not consumed by a focused
                    // child bubble up to this handler too.
                    // Left/Right change the highlight only from the column itself, not from a child.
                    if (!rootHasFocus && (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)) return@onKeyEvent false
                    when (event.key) {
                        Key.DirectionLeft -> {
                            // The value is clamped at the lower bound: at 1, 1 - 1 = 0 is coerced
                            // back to 1, so the callback still fires with an unchanged value.
                            // Returning true consumes the key in both cases.
                            onFocusScalePercentChange((focusScalePercent - 1).coerceAtLeast(UiSettingsRepository.MIN_ROW_FOCUS_SCALE_PERCENT)); true
                        }
                        Key.DirectionRight -> {
                            // At 25, 25 + 1 = 26 is coerced to 25. The bound matches the "(1–25)"
                            // shown in the value label.
                            onFocusScalePercentChange((focusScalePercent + 1).coerceAtMost(UiSettingsRepository.MAX_ROW_FOCUS_SCALE_PERCENT)); true
                        }
                        // Vom Wurzel-Fokus abwaerts zu den Knoepfen.
                        Key.DirectionDown -> {
                            // Down is consumed only when the column itself is focused. Otherwise
                            // it returns false so normal focus movement between the controls is
                            // left alone. runCatching keeps a failed focus request from throwing
                            // out of the key handler.
                            if (rootHasFocus) {
                                runCatching { ersterKnopf.requestFocus() }
                                true
                            } else false
                        }
                        else -> false
                    }
                },
        ) {
            Text(
                text = "Hervorheben der ausgewählten Kachel/Zeile",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Wie stark die gerade fokussierte Kachel/Zeile nach vorne tritt. " +
                    "Auf manchen Fernsehern muss der Wert deutlich höher stehen als in der " +
                    "Vorschau, damit man's überhaupt sieht.",
                modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The label reads the parameter directly, so it changes only after the caller
            // recomposes the screen with the updated value.
            Text(
                text = "Wert: $focusScalePercent (1–25)",
                color = accentGold,
                style = MaterialTheme.typography.titleLarge,
            )
            // Ziel des Abwaerts-Sprungs aus dem Wurzel-Fokus.
            Row(
                modifier = Modifier.padding(top = 8.dp, bottom = 28.dp).focusRequester(ersterKnopf),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These buttons use the same step and clamping as the Left/Right keys, so keys and
                // buttons can never push the value outside 1..25.
                WertKnopf("−") { onFocusScalePercentChange((focusScalePercent - 1).coerceAtLeast(UiSettingsRepository.MIN_ROW_FOCUS_SCALE_PERCENT)) }
                WertKnopf("+") { onFocusScalePercentChange((focusScalePercent + 1).coerceAtMost(UiSettingsRepository.MAX_ROW_FOCUS_SCALE_PERCENT)) }
                Text(
                    text = "oder Links/Rechts auf der Fernbedienung",
                    color = textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // Converts the percent to a scale factor: 1 gives 1.01, 10 gives 1.10, and 25 gives
            // 1.25.
            val skalenFaktor = 1f + focusScalePercent / 100f
            // scale comes before border and background in the chain, so the frame and the gradient
            // grow with the box. Scaling affects drawing only, not the 64 dp layout height, so the
            // enlarged preview can overlap its neighbours.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .scale(skalenFaktor)
                    .border(2.dp, accentGold, RoundedCornerShape(10.dp))
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFF0D1B2E), Color(0xFF1E3A5F))),
                        RoundedCornerShape(10.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Vorschau",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            Text(
                text = "Ton",
                modifier = Modifier.padding(top = 40.dp, bottom = 4.dp),
                color = accentGold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                "Vorspann-Erkennung bei Serien",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Findet das Ende des Vorspanns von selbst, indem sie den Anfang zweier " +
                    "Folgen vergleicht. Dafuer muss sie den Ton in der App mithoeren - es haengt " +
                    "dann ein Ton-Prozessor in der Wiedergabe, der jeden Tonpuffer einzeln " +
                    "durchrechnet. Auf schwachen Geraeten kostet das Rechenzeit und kann die " +
                    "Lippensynchronitaet verschieben; laeuft der Ton unveraendert an Fernseher " +
                    "oder Soundbar (Dolby), kommt umgekehrt gar keine Erkennung zustande. " +
                    "Deshalb steht sie normalerweise aus.",
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Sends the inverse of the current flag. The button label and the status text below
            // both read the incoming flag, so they switch only once the caller passes the new
            // value back.
            TvKnopf(onClick = { onIntroErkennungChange(!introErkennung) }) {
                Text(
                    if (introErkennung) "Vorspann-Erkennung ausschalten"
                    else "Vorspann-Erkennung einschalten"
                )
            }
            // The status text depends only on introErkennung. It has no knowledge of whether a
            // player is currently open.
            Text(
                text = if (introErkennung) {
                    "Ist an. Wirkt ab dem naechsten Oeffnen des Players. Bereits gemerkte " +
                        "Vorspaenne bleiben in jedem Fall erhalten."
                } else {
                    "Ist aus - von der Erkennung liegt nichts im Tonweg. „Vorspann endet hier“ " +
                        "im Schnellmenue des Players funktioniert trotzdem: Der von Hand gesetzte " +
                        "Wert braucht keinen Mithoerer."
                },
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            Text(
                "Ton gegen das Bild verschieben",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Gegen Versatz, der schon vom Sender, vom Anbieter oder von der Soundbar " +
                    "kommt. Beide Richtungen sind einstellbar: − zieht den Ton nach vorn " +
                    "(„frueher“), + schiebt ihn nach hinten („spaeter“), hoechstens eine halbe " +
                    "Sekunde je Seite. 0 heiszt: Es wird nichts verschoben. Sobald ein Wert " +
                    "steht, wird der Ton in der App verarbeitet und nicht mehr unveraendert " +
                    "durchgereicht - bei durchgereichtem Dolby-Ton greift der Regler deshalb nicht. " +
                    "Jede Aenderung ist sofort zu hoeren, auch mitten im Film.",
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The sign of the offset picks the wording. For example, 75 shows "75 ms später", and
            // -50 is negated to show "50 ms früher". Zero shows "aus".
            Text(
                text = when {
                    tonVersatzMs == 0 -> "Wert: aus"
                    tonVersatzMs > 0 -> "Wert: Ton ${tonVersatzMs} ms später (höchstens 500)"
                    else -> "Wert: Ton ${-tonVersatzMs} ms früher (höchstens 500)"
                },
                color = accentGold,
                style = MaterialTheme.typography.titleLarge,
            )
            Row(
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each press moves the offset by 25 ms, clamped to ±500. From 475, + gives 500;
                // from 500, + stays at 500. A value supplied off the 25 ms grid, such as -490, is
                // clamped at the limit: -515 becomes -500.
                WertKnopf("−") { onTonVersatzMsChange((tonVersatzMs - TonVersatzProcessor.SCHRITT_MS).coerceAtLeast(TonVersatzProcessor.MIN_VERSATZ_MS)) }
                WertKnopf("+") { onTonVersatzMsChange((tonVersatzMs + TonVersatzProcessor.SCHRITT_MS).coerceAtMost(TonVersatzProcessor.MAX_VERSATZ_MS)) }
                Text(
                    "Schritte von 25 ms",
                    color = textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Text(
                text = "Waehrend der Wiedergabe steht derselbe Regler im Schnellmenue des Players " +
                    "(„Ton-Versatz“) - dort sieht und hoert man beim Verstellen sofort, ob es " +
                    "passt, und dort gehoert er auch hin. Der Wert gilt fuer dieses Geraet: Was an " +
                    "Fernseher und Soundbar noetig ist, hat mit dem Anbieter nichts zu tun.",
                modifier = Modifier.padding(bottom = 8.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            Text(
                text = "Diagnose",
                modifier = Modifier.padding(top = 40.dp, bottom = 4.dp),
                color = accentGold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "Jedes Werkzeug auf einer eigenen Seite – untereinander waren sie nicht " +
                    "mehr zu überblicken.",
                modifier = Modifier.padding(bottom = 12.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each entry only forwards its callback unchanged. The entries appear on screen in the
            // order they are listed here, spaced 10 dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DiagnosticsEntry(
                    "Umschaltzeit",
                    "Wie lange es vom Umschalten bis zum ersten Bild dauert",
                    onOpenZapTime,
                )
                DiagnosticsEntry(
                    "Bild-Aussetzer",
                    "Protokoll stehengebliebener Bilder, überlebt den Neustart",
                    onOpenFreezeLog,
                )
                DiagnosticsEntry(
                    "Wiedergabe-Fehler",
                    "Warum ein Sender oder Film nicht angelaufen ist",
                    onOpenPlaybackErrors,
                )
                DiagnosticsEntry(
                    "Problem melden",
                    "Schickt Mara Bericht, Gerätedaten und Protokolle",
                    onOpenFeedback,
                )
                DiagnosticsEntry(
                    "Speicher",
                    "Wird die App im Betrieb träge, steht hier warum",
                    onOpenSpeicher,
                )
                DiagnosticsEntry(
                    "Abstürze",
                    "War die App plötzlich weg, steht hier warum",
                    onOpenCrashLog,
                )
                DiagnosticsEntry(
                    "Tasten-Diagnose",
                    "Unbekannte Fernbedienungstasten herausfinden",
                    onOpenKeyDiagnostics,
                )
            }
        }
    }
}

/**
 * Draws a round TvKnopf holding a single glyph. The click is passed through untouched, so all
 * clamping stays with the caller.
 */
@Composable
private fun WertKnopf(zeichen: String, onClick: () -> Unit) {
    TvKnopf(onClick = onClick, form = CircleShape,
        innenAbstand = PaddingValues(horizontal = 18.dp, vertical = 10.dp)) {
        Text(zeichen, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * Ein Eintrag der Diagnose-Sektion als fokussierbare Zeile.
 */
@Composable
private fun DiagnosticsEntry(label: String, hint: String, onClick: () -> Unit) {
    // FocusableRow receives the click and focus handling, and the label is stacked above its hint
    // inside it.
    FocusableRow(onClick = onClick) {
        Column {
            Text(label, style = MaterialTheme.typography.titleMedium)
            Text(hint, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
