/*
 * Renders the app's diagnostic pages: switching time, crashes, memory, picture freezes, playback
 * errors and the last remote key. Each public screen puts its content inside DiagnosticsPage and
 * reads a StateFlow from a diagnostics object with collectAsState, so the page recomposes whenever
 * that object publishes a new value. Recorded lists are shown in reverse of their stored order,
 * one focusable Eintrag per record, so the remote can step through them. Clear buttons call the
 * object's reset, while the memory page polls runtime and cache figures once per second instead of
 * observing a flow.
 */
package de.mireria.iptvplayer.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.Coil
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.util.CrashDiagnostics
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.FreezeEvent
import de.mireria.iptvplayer.util.KeyDiagnostics
import de.mireria.iptvplayer.util.LastKeyPress
import de.mireria.iptvplayer.util.MemoryBudget
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.PlaybackErrorEvent
import de.mireria.iptvplayer.util.ZapDiagnostics
import de.mireria.iptvplayer.util.ZapMeasurement
import de.mireria.iptvplayer.util.formatDiagnosticTime
import de.mireria.iptvplayer.util.formatZapDuration
import de.mireria.iptvplayer.util.medianMs
import kotlinx.coroutines.delay

/** Grundgerüst aller Diagnoseseiten: Scrollen, Überschrift, Einrückungen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DiagnosticsPage(
    title: String,
    content: @Composable () -> Unit,
) {
    // The Scaffold's inner padding is applied before verticalScroll so the scrolling area starts
    // below the top bar. The 24 dp padding comes after it, so it lies inside the scrolled content
    // and scrolls along with it.
    Scaffold(topBar = { TopAppBar(title = { Text(title) }) }) { innen ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innen)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Everything content emits becomes a child of this Column, so consecutive texts, rows
            // and buttons get 12 dp spacing without adding their own.
            content()
        }
    }
}

/** Ein Listeneintrag der Diagnosen: eingerückt und als Ganzes fokussierbar. */
@Composable
private fun Eintrag(content: @Composable ColumnScope.() -> Unit) {
    // focusable lets D-pad focus stop on an entry that contains only text and no button. Without
    // it, focus would jump straight past the list to the buttons below, and the entries could not
    // be reached row by row with the remote.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fokusRahmen(RoundedCornerShape(8.dp))
            .focusable()
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        content()
    }
}

/** Umschaltzeit mit und ohne schnellen Senderwechsel im Vergleich. */
@Composable
fun ZapTimeScreen(
    fastZap: Boolean,
    onFastZapChange: (Boolean) -> Unit,
) = DiagnosticsPage("Umschaltzeit") {
    Text(
        "Gemessen wird vom Laden des Senders bis zum ersten Bild. Zum Vergleichen: " +
            "ein paar Mal zappen, hier nachsehen, dann den schnellen Senderwechsel " +
            "umstellen und dasselbe nochmal. Die Zahlen stehen nach jedem Neustart " +
            "der App wieder auf null.",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Each measurement carries the fastZap flag that was active when it was taken. Splitting on
    // that flag keeps the two settings apart even after the user toggles between them in one
    // session.
    val measurements by ZapDiagnostics.measurements.collectAsState()
    val normal = measurements.filter { !it.fastZap }
    val fast = measurements.filter { it.fastZap }

    /** Eine Zeile pro Einstellung: der Median der Wechsel unter ihr. */
    @Composable
    fun ZapLine(label: String, values: List<ZapMeasurement>) {
        // When medianMs yields null, the line reads "noch nicht gemessen". Otherwise it shows the
        // formatted median and the number of switches behind it, for example "typisch … (aus 5
        // Wechseln)" for five values.
        val median = values.medianMs()
        Text(
            if (median == null) "$label: noch nicht gemessen"
            else "$label: typisch ${formatZapDuration(median)} (aus ${values.size} Wechseln)",
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    ZapLine("Standard-Puffer", normal)
    ZapLine("Schneller Wechsel", fast)
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The screen holds no state of its own and only passes the negated current value up. The
        // label changes only once the caller feeds the new fastZap back in.
        TvKnopf(onClick = { onFastZapChange(!fastZap) }) {
            Text(
                if (fastZap) "Schnellen Wechsel ausschalten"
                else "Schnellen Wechsel einschalten",
            )
        }
        // The two median lines update from whatever ZapDiagnostics.measurements publishes after
        // the reset, because they are derived from the collected flow.
        TvKnopf(onClick = { ZapDiagnostics.reset() }) {
            Text("Messwerte löschen")
        }
    }
    // The text tells the user that the setting takes effect on the next player open, so a player
    // that is already running keeps its old buffer.
    Text(
        if (fastZap) "Schneller Wechsel ist an: 1 Sekunde Vorlauf statt 2,5. " +
            "Wirkt ab dem nächsten Öffnen des Players."
        else "Schneller Wechsel ist aus – ExoPlayer sammelt wie bisher 2,5 Sekunden " +
            "Vorlauf, bevor das Bild kommt.",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * onMelden is optional. When it is null, no report button is drawn, even if crashes are recorded.
 */
@Composable
fun CrashLogScreen(onMelden: (() -> Unit)? = null) = DiagnosticsPage("Abstürze") {
    Text(
        "War die App plötzlich weg und der Fernseher zeigte seinen Startbildschirm, " +
            "steht hier warum. Die Liste überlebt den Neustart. Die Speicherangabe sagt, " +
            "wie viel die App im Moment des Absturzes noch frei hatte.",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // A non-null timestamp marks a crash whose record could not be written. It is shown in orange
    // above the regular list and is independent of the events list.
    val notfallAtMs by CrashDiagnostics.notfallAtMs.collectAsState()
    notfallAtMs?.let {
        Text(
            text = "${formatDiagnosticTime(it)} · Absturz, dessen Aufzeichnung fehlschlug – " +
                "sehr wahrscheinlich war der Speicher komplett erschöpft.",
            color = accentOrange,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    val crashes by CrashDiagnostics.events.collectAsState()
    // The "no crashes" message appears only if both the list is empty and no emergency timestamp
    // exists. With only the timestamp set, the else branch runs and draws no rows.
    if (crashes.isEmpty() && notfallAtMs == null) {
        Text(
            "Bisher keine Abstürze aufgezeichnet.",
            style = MaterialTheme.typography.bodyLarge,
        )
    } else {
        // asReversed is a reversed view over the list rather than a copy, so rows appear in
        // reverse of the stored order.
        for (absturz in crashes.asReversed()) {
            Eintrag {
                Text(
                    text = buildString {
                        append(formatDiagnosticTime(absturz.atMs))
                        append(" · ${absturz.typ}")
                        // Optional fields are appended only when they are non-blank. For example,
                        // with blank stelle, geraet and nachricht, a row reads "<time> · <typ> ·
                        // Speicher: 12 von 256 MB frei · Version <name>".
                        if (absturz.stelle.isNotBlank()) append(" bei ${absturz.stelle}")
                        append(" · Speicher: ${absturz.freierSpeicherMb} von ${absturz.maxSpeicherMb} MB frei")
                        append(" · Version ${absturz.versionsname}")
                        if (absturz.geraet.isNotBlank()) append(" · ${absturz.geraet}")
                        if (absturz.nachricht.isNotBlank()) append("\n${absturz.nachricht}")
                    },
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
    // The report button needs both a callback and something to report: at least one event or the
    // emergency timestamp.
    if (onMelden != null && (crashes.isNotEmpty() || notfallAtMs != null)) {
        TvKnopf(onClick = onMelden) { Text("Absturz melden (an den Ersteller senden)") }
    }
    TvKnopf(onClick = { CrashDiagnostics.reset() }) { Text("Absturzliste löschen") }
}

@Composable
fun SpeicherScreen() {
    val context = LocalContext.current
    // Sekündlich neu ablesen.
    var tick by remember { mutableStateOf(0) }
    // LaunchedEffect(Unit) starts the loop once when the screen enters composition and cancels it
    // when the screen leaves. Each increment of tick invalidates the remember(tick) block below.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick++
        }
    }
    DiagnosticsPage("Speicher") {
        Text(
            "Wird die App im Betrieb träge, steht hier warum. Die Zahlen aktualisieren " +
                "sich jede Sekunde – einfach eine Weile benutzen und dann hierher zurück.",
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Keying remember on tick makes the readings refresh once per second rather than on every
        // recomposition. The block returns the text lines paired with (used, max) for the warning
        // check.
        val zeilen = remember(tick) {
            val laufzeit = Runtime.getRuntime()
            val bildercache = Coil.imageLoader(context).memoryCache
            // Integer division truncates bytes to whole MB. For example, a maxMemory of 536870912
            // bytes gives 512.
            val maxMb = (laufzeit.maxMemory() / (1024 * 1024)).toInt()
            // Used heap is total minus free, so memory the runtime has reserved but not yet filled
            // is not counted as used.
            val belegtMb = ((laufzeit.totalMemory() - laufzeit.freeMemory()) / (1024 * 1024)).toInt()
            val klasseMb = MemoryBudget.geraeteKlasseMb(context)
            val pufferVergebenMb = MemoryBudget.zuletztVergebenBytes / (1024 * 1024)
            // The largeHeap label compares maxMb with klasseMb plus 16. With a class of 192 MB, a
            // max of 512 gives "greift" and a max of 200 gives "greift NICHT", because 200 is not
            // greater than 208. A null Coil memory cache is shown as 0 of 0 MB. A buffer value of
            // 0 MB is reported as no player opened.
            listOf(
                "Heap belegt: $belegtMb von $maxMb MB",
                "Geräteklasse: $klasseMb MB" +
                    if (maxMb > klasseMb + 16) {
                        "  (largeHeap greift)"
                    } else {
                        "  (largeHeap greift NICHT)"
                    },
                "Bilder: ${(bildercache?.size ?: 0) / (1024 * 1024)} " +
                    "von ${(bildercache?.maxSize ?: 0) / (1024 * 1024)} MB",
                if (pufferVergebenMb > 0) {
                    "Videopuffer des zuletzt geöffneten Players: " +
                        "$pufferVergebenMb MB"
                } else {
                    "Videopuffer: noch kein Player geöffnet"
                },
                "Videopuffer, wenn jetzt geöffnet würde: " +
                    "${MemoryBudget.videoPufferJetztBytes(context) / (1024 * 1024)} MB",
                "Gerät: ${Build.MODEL}",
                "Android ${Build.VERSION.RELEASE} " +
                    "(API ${Build.VERSION.SDK_INT})",
            ) to (belegtMb to maxMb)
        }
        // Destructures the remembered pair so the warning below uses the same snapshot as the
        // lines shown above it.
        val (zeilenTexte, auslastung) = zeilen
        val (belegtMb, maxMb) = auslastung
        Text(
            text = zeilenTexte.joinToString("\n"),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Ab hier wird die Speicherbereinigung spürbar.
        if (belegtMb > maxMb * 8 / 10) {
            // maxMb * 8 / 10 uses integer arithmetic. With a max of 512, the threshold is 409, so
            // the warning shows from 410 MB used.
            Text(
                "Der Heap ist zu über 80 % voll – ab hier wird die Speicherbereinigung spürbar.",
                color = accentOrange,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Freeze panel. Its clear button wraps onClick in remember, so one callback instance survives
 * recompositions.
 */
@Composable
fun FreezeLogScreen() = DiagnosticsPage("Bild-Aussetzer") {
    Text(
        text = buildString {
            // Intro text telling the user how to read the two kinds of row: picture only points at the
            // decoder, picture and sound at the line or the provider.
            append("Bleibt das Bild stehen, wird das hier mitgeschrieben – auch wenn es sich von selbst wieder fängt. \"Nur Bild\" heißt: der Ton lief weiter, dann hängt der Video-Decoder. \"Bild und Ton\" heißt: es kamen keine Daten mehr, dann liegt es an Leitung oder Anbieter. Die Liste überlebt einen Neustart der App.")
        },
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The explicit List<FreezeEvent> type on the delegated property documents what the StateFlow
    // emits. The list redraws whenever FreezeDiagnostics publishes.
    val freezes: List<FreezeEvent> by FreezeDiagnostics.events.collectAsState()
    if (freezes.isEmpty()) {
        // Shown instead of the list while no freeze has been recorded.
        Text(text = "Bisher keine Aussetzer beobachtet.", style = MaterialTheme.typography.bodyLarge)
    } else {
        // Newest entries first
        for (event in freezes.asReversed()) {
            // Each event becomes one focusable entry containing a single text line.
            Eintrag {
                Text(
                    text = buildString {
                        // A row reads time · kind · stall duration · outcome · channel. For example, a
                        // picture-only stall that recovered gives "<time> · nur Bild · <duration> · fing
                        // sich selbst".
                        append(formatDiagnosticTime(event.atMs))
                        append(" · ")
                        append(
                            if (event.pictureOnly) {
                                "nur Bild"
                            } else {
                                "Bild und Ton"
                            },
                        )
                        append(" · ")
                        // Stall durations use the same formatter as the switching-time page, so
                        // both pages show durations in one format.
                        append(formatZapDuration(event.stalledMs))
                        // Both branches carry their own leading separator, so no separate " · " append is
                        // needed here.
                        append(
                            if (event.reloaded) {
                                " · neu geladen"
                            } else {
                                " · fing sich selbst"
                            },
                        )
                        // Blank channel names are skipped, so the row never ends in a dangling separator.
                        if (event.channelName.isNotBlank()) {
                            append(" · " + event.channelName)
                        }
                    },
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
    TvKnopf(onClick = remember { { FreezeDiagnostics.reset() } }) { Text(text = "Liste leeren") }
}

/**
 * Error panel, built like the freeze panel, but each entry holds three lines: header, code and
 * message.
 */
@Composable
fun PlaybackErrorLogScreen() = DiagnosticsPage("Wiedergabe-Fehler") {
    Text(
        text = buildString {
            append("Läuft ein Sender oder Film nicht an, steht hier, woran es lag. Der Code in Großbuchstaben ist die eigentliche Auskunft: DECOD… heißt, das Gerät kann das Format nicht (bei Filmen auf schwachen Boxen der häufigste Fall), IO_… heißt Anbieter oder Leitung. Die Liste überlebt einen Neustart.")
        },
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Rows are built like freeze rows, but each entry holds three separate Text composables
    // instead of one.
    val errors: List<PlaybackErrorEvent> by PlaybackErrorDiagnostics.events.collectAsState()
    if (errors.isEmpty()) {
        Text(text = "Bisher keine Fehler aufgetreten.", style = MaterialTheme.typography.bodyLarge)
    } else {
        // Newest entries first
        for (event in errors.asReversed()) {
            Eintrag {
                Text(
                    text = buildString {
                        // Uses the same time formatter as freezes, so both lists show timestamps alike.
                        append(formatDiagnosticTime(event.atMs))
                        append(" · ")
                        // isLive picks the header kind. A header with an item name reads "<time> ·
                        // Live · <name>", and a blank name ends the header after the kind.
                        append(
                            if (event.isLive) {
                                "Live"
                            } else {
                                "Film/Serie"
                            },
                        )
                        if (event.itemName.isNotBlank()) {
                            append(" · " + event.itemName)
                        }
                    },
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The code line is highlighted in accent orange because the intro names it as the main
                // information.
                Text(
                    text = event.errorCode,
                    color = accentOrange,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The raw message is drawn smaller and in the secondary color beneath the code, so
                // the orange code line stands out as the main information.
                Text(
                    text = event.message,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    TvKnopf(onClick = remember { { PlaybackErrorDiagnostics.reset() } }) { Text(text = "Liste leeren") }
}

/**
 * Key panel. It shows only the most recent press, replaced each time KeyDiagnostics publishes a
 * new one.
 */
@Composable
fun KeyDiagnosticsScreen() = DiagnosticsPage("Tasten-Diagnose") {
    Text(
        text = buildString {
            append("Zum Herausfinden unbekannter Fernbedienungstasten (z. B. Aufnahme-Taste): auf dieser Seite bleiben und die Taste drücken.")
        },
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The screen records no keys itself. It only shows what KeyDiagnostics.lastKeyPress currently
    // holds, and it recomposes when a new press is published.
    val lastKeyPress: LastKeyPress? by KeyDiagnostics.lastKeyPress.collectAsState()
    Text(
        text = buildString {
            // Null means no key has been recorded since the value was last cleared or created.
            append(
                if (lastKeyPress == null) {
                    "Noch keine Taste erkannt."
                } else {
                    buildString {
                        append("Letzte Taste: ")
                        // The !! is needed because a property delegated with by is not smart-cast after the
                        // null check. Each read goes through the State getter again.
                        append(lastKeyPress!!.keyName)
                        append(" (Code ")
                        // append with an Int writes its decimal form. For example, keyName N with
                        // keyCode 42 gives "Letzte Taste: N (Code 42)".
                        append(lastKeyPress!!.keyCode)
                        append(")")
                    }
                },
            )
        },
        style = MaterialTheme.typography.titleLarge,
    )
}
