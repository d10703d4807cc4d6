/*
 * Shows a confirmation dialog before a video title starts. It combines an optional genre and year
 * line, an optional format warning and an optional scrollable plot above a row of action buttons.
 * The plot's scroll state is read on each recomposition to decide whether Up and Down should
 * scroll it. A preview key handler on the whole dialog turns those keys into animated scroll steps
 * before the focused button sees them. formatWarnung maps a container extension, compared in
 * lowercase, to a short warning string or to null.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

import kotlinx.coroutines.launch

/** Erste vierstellige Zahl aus dem Datum als Jahr, sonst das Datum unverändert. */
private fun yearOf(releaseDate: String): String = Regex("\\d{4}").find(releaseDate)?.value ?: releaseDate

/**
 * Dialog vor dem Start eines VOD-Titels: kurze Inhaltsbeschreibung, Genre + Erscheinungsjahr
 * sowie optional ein Formathinweis. Aktionen: "Abspielen", optional Favorit umschalten und
 * "Herunterladen".
 */
@Composable
fun PlayOrDownloadDialog(
    title: String,
    description: String? = null,
    genre: String? = null,
    releaseDate: String? = null,
    formatHinweis: String? = null,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    showDownload: Boolean = false,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Genre und Jahr können fehlen — nur das mitgeben, was da ist, und mit Trennpunkt verbinden.
    val meta = listOfNotNull(
        genre?.takeIf { it.isNotBlank() },
        releaseDate?.takeIf { it.isNotBlank() }?.let { yearOf(it) },
    ).joinToString(" · ").takeIf { it.isNotBlank() }

    // Standardfokus auf dem ersten Button (Abspielen).
    val playFocus = remember { FocusRequester() }
    // The Unit key never changes, so focus is requested once when the dialog enters composition
    // and not again on recomposition.
    LaunchedEffect(Unit) { playFocus.requestFocusWhenReady() }

    // Langer Plot: bleibt in der Höhe begrenzt und scrollbar statt den Text abzuschneiden.
    // Hoch/Runter brauchen da einen expliziten Scroll-Befehl.
    val plotScroll = rememberScrollState()
    // Only null counts as no plot; an empty description still enables the text slot and renders a
    // Text.
    val hatPlot = description != null
    // Vor dem ersten Layout steht maxValue auf Int.MAX_VALUE; das zählt nicht als blätterbar.
    val kannBlaettern = hatPlot && plotScroll.maxValue > 0 && plotScroll.maxValue != Int.MAX_VALUE
    // The key handler is a plain callback, not a suspend context, so scroll animations are
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Turns the fixed 150 dp step into pixels for the current screen, so a density of 1.5 gives
    // 225 px per key press.
    val scrollStep = with(density) { 150.dp.toPx() }
    // The lambda is rebuilt when kannBlaettern or the step changes, so it never works from a stale
    // scrollability captured in the first composition.
    val pruefeBlaettern: (KeyEvent) -> Boolean = remember(kannBlaettern, plotScroll, scope, scrollStep) {
        {
            // Stays false for every case not handled below, so the event goes on to normal focus
            // navigation.
            var verarbeitet = false
            if (it.type == KeyEventType.KeyDown) {
                when (it.key) {
                    // Down scrolls only while the plot is above its bottom; at maxValue the key is
                    // not consumed and moves focus instead.
                    Key.DirectionDown -> if (kannBlaettern && plotScroll.value < plotScroll.maxValue) {
                        // The scroll state clamps the delta, so a last step shorter than the full
                        // step still stops at maxValue.
                        scope.launch { plotScroll.animateScrollBy(scrollStep) }
                        verarbeitet = true
                    }
                    // Mirrors the down case: at offset 0, Up falls through to focus navigation.
                    Key.DirectionUp -> if (kannBlaettern && plotScroll.value > 0) {
                        scope.launch { plotScroll.animateScrollBy(-scrollStep) }
                        verarbeitet = true
                    }
                }
            }
            // Only KeyDown of the two arrows is consumed; KeyUp and all other keys pass through
            // unchanged.
            verarbeitet
        }
    }

    // Hoch/Runter am ganzen Dialog abfangen, damit der Plot auch bei Fokus auf den Buttons blättert.
    val dialogKeyScroll = Modifier.onPreviewKeyEvent(pruefeBlaettern)
    // When there is nothing to show, the slot is null, so AlertDialog draws no body instead of an
    // empty column.
    val textContent: (@Composable () -> Unit)? = if (hatPlot || meta != null || formatHinweis != null) {
        {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Genre/Jahr + Blätterhinweis in einer gemeinsamen Zeile (FlowRow bricht bei Bedarf um).
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    if (meta != null) {
                        Text(meta, color = accentGold, style = MaterialTheme.typography.labelLarge)
                    }
                    // The hint appears only once layout has set a real maxValue above zero, so it
                    // shows up in a later recomposition when the plot overflows.
                    if (kannBlaettern) {
                        Text("Hoch/Runter blättert", color = textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
                if (formatHinweis != null) {
                    Text(
                        formatHinweis,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = accentOrange,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                if (description != null) {
                    // Capped at 240 dp, and longer text scrolls inside plotScroll, the same state
                    // the key handler reads and drives.
                    Text(
                        description,
                        modifier = Modifier
                            .heightIn(max = 240.dp)
                            .verticalScroll(plotScroll),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    } else {
        null
    }
    // The key-scroll modifier sits on the dialog itself, so it catches arrow keys whichever button
    // holds focus.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only this button carries the focus requester, so the initial focus lands on
                // play.
                DialogButton("Abspielen", onPlay, modifier = Modifier.focusRequester(playFocus))
                if (onToggleFavorite != null) {
                    // The label follows isFavorite as passed in, and the dialog keeps no state of
                    // its own, so the caller must update isFavorite for the label to change.
                    DialogButton(if (isFavorite) "Favorit entfernen" else "Favorit speichern", onToggleFavorite)
                }
                // onDownload is still a required parameter even when this button stays hidden.
                if (showDownload) {
                    DialogButton("Herunterladen", onDownload)
                }
            }
        },
        modifier = dialogKeyScroll,
        title = { Text(title) },
        text = textContent,
    )
}

@Composable
fun DialogButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier is forwarded, so the focus requester attached by the dialog reaches TvKnopf.
    TvKnopf(onClick, modifier) { Text(label) }
}

/** Kurzer Hinweis für alte Containerformate (AVI/DivX, MPEG), bei denen oft kein Bild kommt – null für alle anderen. */
internal fun formatWarnung(extension: String?): String? = when (extension?.lowercase()) {
    "avi", "divx" -> "Altes Format (AVI/DivX) – oft läuft nur der Ton, das Bild bleibt schwarz"
    "mpg", "mpeg" -> "Altes Format (MPEG) – auf manchen Geräten bleibt das Bild schwarz"
    else -> null
}
