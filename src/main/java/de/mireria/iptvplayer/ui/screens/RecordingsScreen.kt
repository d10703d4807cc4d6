/*
 * Shows a recordings screen that polls the recording service every three seconds and turns the
 * results, plus the shared download queue, into one flat list of keyed entries with section
 * headers and hint lines. A LazyColumn renders that list, and each focusable row gets a
 * FocusRequester from a shared map. When the set of row keys changes, an effect picks a row to
 * focus and scrolls to it. Row actions are small callback classes. Stopping a recording goes
 * through stoppen, which marks the id as pending and hides it once the service confirms the stop.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.download.DownloadQueue
import de.mireria.iptvplayer.data.model.AufnahmeDatei
import de.mireria.iptvplayer.data.model.FinishedRecording
import de.mireria.iptvplayer.data.model.Recording
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.TvTopAppBar
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.AufnahmeListe
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Aufnahmen: laufende Aufnahmen (OK stoppt), wartende Downloads (OK nimmt sie aus der
 * Warteschlange), die zuletzt beendeten und die Dateien der Bibliothek (OK spielt ab).
 * Die Listen des Aufnahme-Service werden alle drei Sekunden neu geholt.
 */
@Composable
fun RecordingsScreen(onPlay: (AufnahmeDatei) -> Unit) {
    // Used by the stop actions; it lives as long as the screen stays in composition.
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than delegated properties because stoppen and
    // StopRecordingAction write to them directly.
    val aktiveRoh = remember { mutableStateOf<List<Recording>>(emptyList()) }
    val beendet = remember { mutableStateOf<List<FinishedRecording>>(emptyList()) }
    // stoppend holds ids whose stop call is still running; gestoppt holds ids confirmed as stopped
    // and is never cleared while the screen stays open.
    val stoppend = remember { mutableStateOf<Set<String>>(emptySet()) }
    val gestoppt = remember { mutableStateOf<Set<String>>(emptySet()) }
    var dateien by remember { mutableStateOf<List<AufnahmeDatei>>(emptyList()) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Stays false until the first poll round finishes, so the empty-list hints do not flash before
    // any answer arrives.
    var geladen by remember { mutableStateOf(false) }
    val warteschlange by DownloadQueue.entries.collectAsState()
    LaunchedEffect(Unit) {
        while (true) {
            try {
                // The three calls run in order. If one throws, the lists assigned before it keep
                // their new values and the later ones keep their old values; for example, a
                // failing listFinished leaves the active list updated but the finished and library
                // lists stale.
                aktiveRoh.value = RecordingApi.listActive()
                beendet.value = RecordingApi.listFinished()
                dateien = RecordingApi.listLibrary()
                fehler = null
            } catch (e: Exception) {
                fehler = "Aufnahmen nicht abrufbar: " + (e.message ?: "unbekannter Fehler")
            }
            // Set after a failed round as well; the empty hints still stay hidden while fehler is
            // non-null.
            geladen = true
            // The pause starts after a round ends, so a slow round stretches the interval beyond
            // three seconds.
            delay(3_000)
        }
    }
    // Gestoppte bleiben ausgeblendet, auch wenn der Service sie noch kurz als aktiv meldet.
    val aktive = aktiveRoh.value.filterNot { it.id in gestoppt.value }
    // Recomputed on every recomposition using the current clock.
    val fertige = AufnahmeListe.zuletztBeendet(beendet.value, System.currentTimeMillis())
    // Section order is fixed. The active and file headers are always present, while the queue and
    // finished sections appear only when they have entries.
    val eintraege = buildList {
        add(Eintrag.Kopf("k_aktiv", "Laufende Aufnahmen", abstandOben = false))
        fehler?.let { add(Eintrag.Hinweis("h_fehler", it)) }
        aktive.forEach { add(Eintrag.Aktiv(it)) }
        if (geladen && fehler == null && aktive.isEmpty()) add(Eintrag.Hinweis("h_aktiv", "Keine laufende Aufnahme"))
        if (warteschlange.isNotEmpty()) {
            add(Eintrag.Kopf("k_warte", "Warteschlange", abstandOben = true))
            // Queue positions shown to the user start at 1.
            warteschlange.forEachIndexed { i, e -> add(Eintrag.Warte(i + 1, e)) }
        }
        if (fertige.isNotEmpty()) {
            add(Eintrag.Kopf("k_beendet", "Zuletzt beendet", abstandOben = true))
            fertige.forEach { add(Eintrag.Beendet(it)) }
        }
        add(Eintrag.Kopf("k_dateien", "Aufgenommene Dateien", abstandOben = true))
        dateien.forEach { add(Eintrag.Datei(it)) }
        if (geladen && fehler == null && dateien.isEmpty()) add(Eintrag.Hinweis("h_dateien", "Keine Dateien"))
    }
    // Fällt die fokussierte Zeile weg (gestoppt, abgebrochen), springt der Fokus auf den Nachfolger.
    val spur = remember { FokusSpur() }
    // Maps each entry key to one FocusRequester, created lazily and shared between row rendering
    // and focus restoring; entries are never removed.
    val anker = remember { HashMap<String, FocusRequester>() }
    val listState = rememberLazyListState()
    // Only focusable rows count, so headers and hints never become focus targets.
    val zeilen = eintraege.filter { it !is Eintrag.Kopf && it !is Eintrag.Hinweis }.map { it.key }
    // Restarts whenever the list of row keys changes, comparing by equality.
    LaunchedEffect(zeilen) {
        // Prefers the successor that fokusNachfolger derives from the old and new key lists. If
        // there is none, an earlier unfinished target is kept. The first row is chosen only when
        // nothing has been focused yet.
        spur.ausstehend = AufnahmeListe.fokusNachfolger(spur.fokusKey, spur.zeilen, zeilen)
            ?: spur.ausstehend ?: zeilen.firstOrNull().takeIf { spur.fokusKey == null }
        // Stored after the target is chosen, so the next run compares against this list.
        spur.zeilen = zeilen
        val ziel = spur.ausstehend ?: return@LaunchedEffect
        val platz = eintraege.indexOfFirst { it.key == ziel }
        // If the target is not in the current entries, ausstehend stays set and is tried again on
        // the next change.
        if (platz < 0) return@LaunchedEffect
        // Scrolling first brings the row into composition, so its FocusRequester is attached
        // before focus is requested.
        listState.scrollToItem(platz)
        anker.getOrPut(ziel) { FocusRequester() }.requestFocusWhenReady()
        // Cleared only after the request. If a newer key list cancels this run earlier, the
        // pending target carries over into the next run.
        spur.ausstehend = null
    }
    Scaffold(topBar = { TvTopAppBar("Aufnahmen") }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys must be unique across all entries, since LazyColumn rejects duplicate keys.
            items(eintraege, key = { it.key }) { eintrag ->
                val zeile = Modifier.focusRequester(anker.getOrPut(eintrag.key) { FocusRequester() })
                // Only gaining focus is recorded, so fokusKey keeps the last focused row after
                // focus leaves the list.
                val fokus = { f: Boolean -> if (f) spur.fokusKey = eintrag.key }
                when (eintrag) {
                    is Eintrag.Kopf -> Text(
                        eintrag.text,
                        Modifier.padding(top = if (eintrag.abstandOben) 16.dp else 0.dp),
                        color = accentGold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    is Eintrag.Hinweis -> Text(eintrag.text, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                    is Eintrag.Aktiv -> {
                        val r = eintrag.recording
                        // remember(eintrag) rebuilds the callback whenever the entry changes by
                        // equality.
                        val stopp = remember(eintrag) { StopRecordingAction(eintrag, scope, stoppend, aktiveRoh, gestoppt, beendet) }
                        AufnahmeZeile(
                            Icons.Filled.FiberManualRecord, accentOrange, r.channelName,
                            AufnahmeListe.dauer(r.progressSeconds) +
                                (r.durationSeconds?.let { " / " + AufnahmeListe.dauer(it) } ?: "") +
                                (r.percent?.let { " · $it %" } ?: "") +
                                if (r.id in stoppend.value) " · wird gestoppt …" else " · OK stoppt",
                            stopp, zeile, fokus,
                        )
                    }
                    is Eintrag.Warte -> AufnahmeZeile(
                        Icons.Filled.Schedule, accentTeal, "${eintrag.position}. ${eintrag.entry.label}",
                        eintrag.entry.error ?: "Wartet · OK entfernt",
                        remember(eintrag) { CancelDownloadAction(eintrag) }, zeile, fokus,
                    )
                    is Eintrag.Beendet -> {
                        // The warning flag from the status line switches the icon tint to orange.
                        val status = AufnahmeListe.statusZeile(eintrag.fertig)
                        AufnahmeZeile(
                            Icons.Filled.TaskAlt, if (status.warnung) accentOrange else accentTeal, eintrag.fertig.channelName,
                            listOfNotNull(AufnahmeListe.datum(eintrag.fertig.endedAt), status.text).joinToString(" · "),
                            {}, zeile, fokus,
                        )
                    }
                    is Eintrag.Datei -> {
                        val d = eintrag.datei
                        AufnahmeZeile(
                            if (AufnahmeListe.istTon(d.name)) Icons.Filled.AudioFile else Icons.Filled.Movie, accentTeal,
                            AufnahmeListe.titelAusDatei(d.name),
                            listOfNotNull(d.folder.ifBlank { null }, AufnahmeListe.datum(d.modifiedAt), AufnahmeListe.groesse(d.sizeBytes))
                                .joinToString(" · ") + if (d.inProgress) " · wird aufgenommen" else "",
                            remember(eintrag, onPlay) { PlayFileAction(onPlay, eintrag) }, zeile, fokus,
                        )
                    }
                }
            }
        }
    }
}

/** Eine fokussierbare Zeile: Symbol, Titel und eine Zeile Angaben darunter. */
@Composable
private fun AufnahmeZeile(
    icon: ImageVector,
    farbe: Color,
    titel: String,
    angaben: String,
    onClick: () -> Unit,
    modifier: Modifier,
    onFocusChanged: (Boolean) -> Unit,
) {
    // The icon is decorative, so it has no content description; clicks and focus changes go
    // through FocusableRow.
    FocusableRow(onClick, modifier, onFocusChanged = onFocusChanged) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = farbe)
            Column(Modifier.padding(start = 12.dp)) {
                Text(titel, style = MaterialTheme.typography.titleMedium)
                Text(angaben, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Stoppt die Aufnahme [id] auf dem Service. Solange der Aufruf läuft, steht sie in [stoppend];
 * danach ist sie [gestoppt], fällt aus [aktiveRoh] und [beendet] wird neu geholt. Schlägt der
 * Aufruf fehl, bleibt sie aktiv und kann erneut gestoppt werden.
 */
private fun stoppen(
    scope: CoroutineScope,
    stoppend: MutableState<Set<String>>,
    aktiveRoh: MutableState<List<Recording>>,
    gestoppt: MutableState<Set<String>>,
    beendet: MutableState<List<FinishedRecording>>,
    id: String,
) {
    // Ignores a second press while a stop call for the same id is still running.
    if (id in stoppend.value) return
    // Marked before launching, so the row shows "wird gestoppt …" straight away.
    stoppend.value += id
    scope.launch {
        // Failures are swallowed by runCatching, and only the pending mark is removed, so the row
        // stays active and can be stopped again.
        runCatching { RecordingApi.stopRecording(id) }.onSuccess {
            gestoppt.value += id
            // Removes the row locally instead of waiting for the next poll; gestoppt keeps it
            // hidden even if the service still lists it for a while.
            aktiveRoh.value = aktiveRoh.value.filterNot { it.id == id }
            // If refetching the finished list fails, the previous list is kept.
            beendet.value = runCatching { RecordingApi.listFinished() }.getOrDefault(beendet.value)
        }
        // Runs after both success and failure.
        stoppend.value -= id
    }
}

/*
 * Wraps stopping an active recording as a no-argument callback for the screen. It holds the scope
 * and four shared states, and on invoke passes them on to stoppen unchanged, together with the
 * recording id.
 */
private class StopRecordingAction(
    private val eintrag: Eintrag,
    private val scope: CoroutineScope,
    private val stoppend: MutableState<Set<String>>,
    private val aktiveRoh: MutableState<List<Recording>>,
    private val gestoppt: MutableState<Set<String>>,
    private val beendet: MutableState<List<FinishedRecording>>,
) : () -> Unit {
    /**
     * Called when OK is pressed on an active recording row.
     */
    override fun invoke() {
        // The entry must be Eintrag.Aktiv, or the cast throws ClassCastException.
        stoppen(
            scope, stoppend, aktiveRoh, gestoppt, beendet,
            (eintrag as Eintrag.Aktiv).recording.id,
        )
    }
}

/*
 * Wraps a download-queue cancel as a no-argument callback; a non-Warte entry makes the cast throw.
 */
private class CancelDownloadAction(private val eintrag: Eintrag) : () -> Unit {
    override fun invoke() {
        // Removes the queued download by the entry's id.
        DownloadQueue.cancel((eintrag as Eintrag.Warte).entry.id)
    }
}

/*
 * Wraps playback of a recording file as a no-argument callback; the entry must be Eintrag.Datei.
 */
private class PlayFileAction(
    private val onPlay: (AufnahmeDatei) -> Unit,
    private val eintrag: Eintrag,
) : () -> Unit {
    override fun invoke() {
        // Hands the file to the screen's onPlay callback.
        onPlay((eintrag as Eintrag.Datei).datei)
    }
}
