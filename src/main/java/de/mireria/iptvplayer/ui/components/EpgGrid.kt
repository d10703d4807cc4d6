/*
 * Draws a scrollable program guide: a time axis over a fixed two-hour window, then one row per
 * channel with a fixed channel column on the left and program cells placed by time on the right,
 * plus a vertical marker at the current time. EpgGrid measures the available width and builds one
 * shared Zeitmass from it. It passes that same Zeitmass to TimeAxis, every EpgGridRow and NowLine,
 * so labels, cells and the marker sit on one scale. Selection, cursor time, window start and
 * current time all come from the caller. The grid only reports taps and long presses back through
 * the callbacks, together with a channel index.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.util.formatEpgTime
import de.mireria.iptvplayer.ui.util.sendername

// Einheitliches Raster: die gesamte Darstellung skaliert über diese Basisgrößen,
// statt jedes Maß separat zu setzen.
internal const val EPG_GRID_SLOT_MS = 30 * 60_000L            // Raster: ganze Slots a 30 Min
/**
 * Besides setting the axis length, windowStart plus this value is the end bound used to filter and
 * clip cells and to decide whether the now marker and the now tag are drawn.
 */
internal const val EPG_GRID_WINDOW_MS = 2 * 60 * 60_000L      // sichtbares Fenster: 2 Stunden
internal const val EPG_NOW_LINE_OFFSET_MS = 10 * 60_000L // 10 Min Abstand der Jetzt-Linie zum Fensterrand
/**
 * Shared height of the channel column, every program cell and the placeholder shown when a row has
 * no data.
 */
private val ROW_HEIGHT = 64.dp
/**
 * NowLine also uses this value, so the marker starts just under the axis instead of crossing the
 * labels.
 */
private val AXIS_HEIGHT = 34.dp
/**
 * Applied before BoxWithConstraints measures, so maxWidth and every x offset below refer to the
 * padded area.
 */
private val GRID_PADDING = 12.dp
/**
 * Subtracted from each cell's width, which leaves a visible gap before the next cell.
 */
private val TILE_GAP = 4.dp

/** Neuester ganzer Slot, der [timeMs] nicht uebersteigt. */
internal fun floorToSlot(timeMs: Long): Long =
    timeMs - (timeMs % EPG_GRID_SLOT_MS)

/** Naechster ganzer Slot ab [timeMs]. */
private fun ceilToSlot(timeMs: Long): Long {
    // Returns timeMs unchanged when it already lies on a slot boundary, otherwise the following
    // boundary. For example, 10 minutes past a boundary moves forward by 20 minutes.
    val floor = floorToSlot(timeMs)
    return if (floor == timeMs) timeMs else floor + EPG_GRID_SLOT_MS
}

/** Qualitaets-Abzeichen (FHD/HD/4K) aus dem Kanalnamen, sonst null. */
internal fun qualitaetsAbzeichen(name: String): String? {
    // Matching runs on the uppercased name, so lowercase tags count too. The first matching branch
    // wins, so a name carrying both 4K and HD is labelled 4K.
    val n = name.uppercase()
    return when {
        Regex("\\b(UHD|4K)\\b").containsMatchIn(n) -> "4K"
        Regex("\\bFHD\\b").containsMatchIn(n) -> "FHD"
        // Word boundaries stop FHD and UHD from also matching here, because the letter before HD
        // is a word character. Tags glued into longer words are never matched.
        Regex("\\bHD\\b").containsMatchIn(n) -> "HD"
        else -> null
    }
}

/**
 * Zeit-Raster: links die [channelColumnWidth] breite Kanalspalte mit Picon +
 * Qualitaets-Abzeichen + (ggf. angeheftet), rechts die programm-gefuellte Achse
 * ueber [EPG_GRID_WINDOW_MS] ab [windowStart]. Die Jetzt-Linie markiert [now],
 * sofern es im Fenster liegt.
 */
@Composable
fun EpgGrid(
    channels: List<Channel>,
    epgByChannel: Map<String, List<EpgProgram>>,
    selectedChannelIndex: Int,
    /** Cursor-Position (ms) im Raster. */
    selectedTime: Long,
    windowStart: Long,
    now: Long,
    modifier: Modifier = Modifier,
    /** Schluessel der angehefteten Kanaele (Pin-Anzeige). */
    pinnedKeys: List<String> = emptyList(),
    /** Breite der fixen Kanalspalte links (in Dp), danach startet die Zeitachse. */
    channelColumnWidth: Dp = 190.dp,
    /** Programmdaten werden noch geladen — leere Zeilen zeigen einen Lade-Hinweis. */
    epgLaedt: Boolean = false,
    /** Gemerkte Erinnerungen ("Favoriten-Schluessel|StartMs") — markiert die zugehoerigen Zellen. */
    erinnerungen: Set<String> = emptySet(),
    /** Tippen auf die Kanalspalte (Kanal-Index). */
    onChannelTap: ((Int) -> Unit)? = null,
    /** Tippen auf ein Programm. */
    onProgramTap: ((channelIndex: Int, program: EpgProgram) -> Unit)? = null,
    /** Lang-Tippen auf ein Programm. */
    onProgramLongPress: ((channelIndex: Int, program: EpgProgram) -> Unit)? = null
) {
    // Single end bound shared by all rows for filtering and clipping their program cells.
    val windowEnd = windowStart + EPG_GRID_WINDOW_MS
    val verticalState = rememberLazyListState()

    // Keep the selected channel in view, three rows below the top of the list.
    LaunchedEffect(selectedChannelIndex) {
        // Runs on first composition and again on every index change. Indexes 0 to 2 all scroll to
        // item 0, and scrollToItem jumps there without animation.
        verticalState.scrollToItem((selectedChannelIndex - 3).coerceAtLeast(0))
    }

    // Example: 1000 dp of width minus a 190 dp column leaves 810 dp for 120 minutes, which is 6.75
    // dp per minute, so a 30-minute slot is 202.5 dp wide. When less than 240 dp remains, the axis
    // keeps 240 dp (2 dp per minute) and extends past the right edge.
    BoxWithConstraints(modifier = modifier.fillMaxSize().padding(GRID_PADDING)) {
        // Zeitspanne relativ zur fixen Kanalspalte, damit das Raster die Breite VOLLSTAENDIG nutzt.
        val raumFuerZeit = (maxWidth - channelColumnWidth).coerceAtLeast(240.dp)
        // Ganzes Fenster verteilt seine Zeitspanne gleichmaessig ueber den verfuegbaren
        // Breitenraum, damit die 2-Std-Spanne zur tatsaechlichen Bildschirmbreite passt.
        val mass = Zeitmass(raumFuerZeit / (EPG_GRID_WINDOW_MS.toFloat() / 60_000f))

        // Axis and rows are stacked in this Column. The now marker is emitted afterwards in the
        // same box, so it is drawn on top of every row.
        Column {
            TimeAxis(
                windowStart = windowStart,
                now = now,
                mass = mass,
                spalte = channelColumnWidth
            )

            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = verticalState,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // streamUrl serves as the lazy-list key, so each channel needs a distinct
                // streamUrl because keys must be unique, and as the key of the pins; the guide's
                // programmes are keyed by the XMLTV channel id (tvgId). The tap wrappers report
                // channels.indexOf(channel), the first equal entry.
                itemsIndexed(channels, key = { _, channel -> channel.streamUrl }) { index, channel ->
                    EpgGridRow(
                        channel = channel,
                        programs = channel.tvgId?.let { epgByChannel[it] }.orEmpty(),
                        windowStart = windowStart,
                        windowEnd = windowEnd,
                        now = now,
                        mass = mass,
                        spalte = channelColumnWidth,
                        isSelectedChannel = selectedChannelIndex == index,
                        selectedTime = selectedTime,
                        isPinned = pinnedKeys.contains(channel.streamUrl),
                        epgLaedt = epgLaedt,
                        erinnerungen = erinnerungen,
                        onChannelTap = onChannelTap?.let { cb -> { cb(channels.indexOf(channel)) } },
                        onProgramTap = onProgramTap?.let { cb -> { p -> cb(channels.indexOf(channel), p) } },
                        onProgramLongPress = onProgramLongPress?.let { cb -> { p -> cb(channels.indexOf(channel), p) } }
                    )
                }
            }
        }

        // The marker is drawn only when now lies within windowStart..windowEnd inclusive. It is
        // shifted right by the channel column width, just as the rows are.
        val nowOffset = now - windowStart
        if (nowOffset in 0..EPG_GRID_WINDOW_MS) {
            NowLine(x = channelColumnWidth + mass.breite(nowOffset))
        }
    }
}

/** Jetzt-Linie an der aktuellen Zeit, durchzieht alle Kanaele. */
@Composable
private fun NowLine(x: Dp) {
    // The box starts 6 dp above the bottom of the axis and spans the full height. Shifting it 3 dp
    // left centres both layers on the same x: the halo covers x-3 to x+5 and the solid line covers
    // x to x+2.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .padding(top = AXIS_HEIGHT - 6.dp)
            .offset(x = x - 3.dp)
    ) {
        Box(Modifier.fillMaxHeight().width(8.dp).background(accentOrange.copy(alpha = 0.18f)))
        Box(Modifier.offset(x = 3.dp).fillMaxHeight().width(2.dp).background(accentOrange))
    }
}

/**
 * Header row: the day label sits inside the channel column, then each slot boundary in the window
 * gets a label and a tick, and a Jetzt tag marks the current time when it is in the window. It
 * uses the same spalte and mass as the rows, so ticks line up with cell edges.
 */
@Composable
private fun TimeAxis(windowStart: Long, now: Long, mass: Zeitmass, spalte: Dp) {
    // Tag links in der Kanalspalte (z.B. "Heute · Sa 18. Jul"), dann Uhrzeit-Labels
    // in Slot-Abstaenden.
    val tag = formatEpgDay(windowStart, now)
    Box(Modifier.fillMaxWidth().height(AXIS_HEIGHT)) {
        Text(
            text = tag,
            modifier = Modifier.width(spalte - 8.dp).align(Alignment.CenterStart),
            color = accentOrange,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
        )
        // Uhrzeit-Labels: jede 2. Slot-Beschriftung hervorgehoben; Labels, die mit dem
        // Jetzt-Label kollidieren, entfallen.
        val jetztX = spalte + mass.breite(now - windowStart)
        // The collision test below only applies when the now tag is actually drawn.
        val jetztSichtbar = ((now - windowStart) in 0..EPG_GRID_WINDOW_MS)
        var t = ceilToSlot(windowStart)
        // Boundaries in the last half slot (15 minutes) of the window get neither label nor tick,
        // so no label hangs off the right edge. Example: a window starting 10 minutes after a
        // boundary gets marks at +20, +50 and +80 minutes; +110 lies past 105 and is skipped.
        while (t < windowStart + EPG_GRID_WINDOW_MS - EPG_GRID_SLOT_MS / 2) {
            val x = spalte + mass.breite(t - windowStart)
            // Boundaries with an even slot index counted from epoch 0, meaning whole-hour
            // multiples in epoch time, get the brighter label and the 8 dp tick.
            val volleStunde = (t / EPG_GRID_SLOT_MS) % 2 == 0L
            val kollision = jetztSichtbar && run {
                // Estimated extents: a slot label covers x+4 to x+60 and the now tag covers
                // jetztX-26 to jetztX+56. Overlap drops the slot label but keeps its tick.
                // Example: at 6.75 dp per minute with now 10 minutes past a boundary, the now tag
                // starts 41.5 dp after x, before the label's end at 60 dp, so that label is
                // dropped.
                val labelStart = x + 4.dp
                val labelEnd = x + 60.dp
                val jetztLabelStart = jetztX - 26.dp
                val jetztLabelEnd = jetztX + 56.dp
                labelStart < jetztLabelEnd && labelEnd > jetztLabelStart
            }
            if (!kollision) {
                if (volleStunde) {
                    Text(
                        text = formatEpgTime(t),
                        modifier = Modifier.offset(x = x + 4.dp).align(Alignment.CenterStart),
                        color = EpgFarben.textHell,
                        style = MaterialTheme.typography.titleSmall
                    )
                } else {
                    Text(
                        text = formatEpgTime(t),
                        modifier = Modifier.offset(x = x + 4.dp).align(Alignment.CenterStart),
                        color = EpgFarben.textGedimmt,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            // Tick an der Slot-Grenze, laenger bei hervorgehobenen Slots.
            Box(
                Modifier
                    .offset(x = x)
                    .align(Alignment.BottomStart)
                    .width(1.dp)
                    .height(if (volleStunde) 8.dp else 5.dp)
                    .background(EpgFarben.rand)
            )
            t += EPG_GRID_SLOT_MS
        }
        // Pfeil & "Jetzt" fuer die aktuelle Zeit an der Zeitachse.
        val nowInRange = (now - windowStart) in 0..EPG_GRID_WINDOW_MS
        if (nowInRange) {
            val nowX = spalte + mass.breite(now - windowStart)
            // Emitted last, so it sits above the slot labels. Its semi-transparent background
            // hides the ticks underneath.
            Text(
                text = "Jetzt ▾",
                modifier = Modifier
                    .offset(x = nowX - 22.dp)
                    .align(Alignment.TopStart)
                    .background(EpgFarben.hintergrund.copy(alpha = 0.85f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp),
                color = accentOrange,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Eine Raster-Zeile: fixe Kanalspalte links, danach die programm-gefuellte
 * Zeitachse auf demselben [mass]-Maßstab wie die Kopfzeile.
 */
@Composable
private fun EpgGridRow(
    channel: Channel,
    programs: List<EpgProgram>,
    windowStart: Long,
    windowEnd: Long,
    now: Long,
    mass: Zeitmass,
    spalte: Dp,
    isSelectedChannel: Boolean,
    /** Cursor-Position fuer den orangen Rahmen der Auswahlzelle. */
    selectedTime: Long,
    isPinned: Boolean,
    /** Programmdaten werden noch geladen → "geladen" statt "keine Daten". */
    epgLaedt: Boolean,
    /** Gemerkte Erinnerungen ("Favoriten-Schluessel|StartMs") → Glocken-Icon in der Zelle. */
    erinnerungen: Set<String> = emptySet(),
    onChannelTap: (() -> Unit)? = null,
    onProgramTap: ((EpgProgram) -> Unit)? = null,
    onProgramLongPress: ((EpgProgram) -> Unit)? = null
) {
    // Aktuelle Callbacks, ohne die Pointer-Input-Bloecke neu zu starten.
    val channelTap = rememberUpdatedState(onChannelTap)
    val programTap = rememberUpdatedState(onProgramTap)
    val programLongPress = rememberUpdatedState(onProgramLongPress)
    // Every row has a fixed height, so the channel column and all program cells share ROW_HEIGHT
    // and rows line up with the evenly spaced marker.
    Row(Modifier.fillMaxWidth().height(ROW_HEIGHT), verticalAlignment = Alignment.CenterVertically) {
        // Fixe Kanalspalte links mit Sender-Logo, Name, Qualitaets-Abzeichen und ggf. Pin.
        Row(
            Modifier
                .width(spalte)
                .padding(end = 6.dp)
                .height(ROW_HEIGHT)
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelectedChannel) EpgFarben.zelleLaeuft else EpgFarben.panel)
                .border(
                    1.dp,
                    if (isSelectedChannel) accentOrange.copy(alpha = 0.55f) else EpgFarben.rand,
                    RoundedCornerShape(6.dp)
                )
                .then(
                    if (onChannelTap != null) {
                        // Keyed on Unit, so the detector is set up once. It reads channelTap.value
                        // at tap time, so a new callback takes effect without restarting. The
                        // detector is installed only when a callback was given at all.
                        Modifier.pointerInput(Unit) {
                            detectTapGestures { channelTap.value?.invoke() }
                        }
                    } else Modifier
                )
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Picon(logoUrl = channel.logoUrl, size = 30.dp)
            Column(Modifier.padding(start = 7.dp).weight(1f)) {
                Text(
                    text = sendername(channel.name),
                    color = if (isSelectedChannel) EpgFarben.textHell else EpgFarben.textGedimmt,
                    fontWeight = if (isSelectedChannel) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    fontSize = 13.sp
                )
                // Qualitaets-Abzeichen + ggf. Anheften-Pin unter dem Namen.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The badge is derived from the raw channel name, not from the sendername
                    // result shown above it.
                    qualitaetsAbzeichen(channel.name)?.let { qa ->
                        Text(
                            text = qa,
                            color = EpgFarben.textGedimmt,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .border(1.dp, EpgFarben.textGedimmt.copy(alpha = 0.6f), RoundedCornerShape(3.dp))
                                .padding(horizontal = 3.dp)
                        )
                    }
                    if (isPinned) {
                        Icon(
                            imageVector = Icons.Filled.PushPin,
                            contentDescription = "Angeheftet",
                            modifier = Modifier.padding(start = 4.dp, top = 2.dp).size(12.dp),
                            tint = accentGold
                        )
                    }
                }
            }
        }

        // Die programm-gefuellte Zeitachse startet erst rechts der fixen Kanalspalte.
        // Programme dieses Kanals, die (teilweise) im Zeitfenster liegen, in Reihenfolge.
        val sichtbar = programs
            .filter { it.stop > windowStart && it.start < windowEnd }
            .sortedBy { it.start }

        // The filter uses strict bounds, so a program ending exactly at windowStart or starting
        // exactly at windowEnd is left out and the row falls back to the placeholder if nothing
        // else overlaps.
        if (sichtbar.isNotEmpty()) {
            // Ueberlappende Eintraege (doppelte/falsche) werden uebersprungen, damit sich
            // die Zellen nicht gegenseitig ueberdecken.
            val ohneUeberlappung = ArrayList<EpgProgram>()
            // Greedy pass over programs sorted by start: a program is kept only if it starts at or
            // after the stop of the last kept one. Example: 18:00–19:00 is kept, 18:30–19:30 is
            // dropped, and 19:00–20:00 is kept because it starts exactly at the kept stop. With
            // equal starts, the stable sort keeps the entry listed first.
            var letzterStop = Long.MIN_VALUE
            for (p in sichtbar) {
                if (p.start >= letzterStop) { ohneUeberlappung.add(p); letzterStop = p.stop }
            }
            // Zellen absolut platziert — nebeneinander (horizontal), mit Tile-Abstand.
            Box(Modifier.fillMaxWidth().height(ROW_HEIGHT)) {
            // A cell's x offset is its clipped start relative to windowStart, and its width is the
            // clipped duration minus TILE_GAP. A program running over a window edge is therefore
            // cut at that edge.
            ohneUeberlappung.forEach { program ->
                val clippedStart = program.start.coerceAtLeast(windowStart)
                val clippedStop = program.stop.coerceAtMost(windowEnd)
                // The cursor cell is the program on the selected channel whose half-open range
                // start <= selectedTime < stop contains the cursor. Kept cells never overlap, so
                // at most one cell matches.
                val istCursorZelle = isSelectedChannel && selectedTime < program.stop && program.start <= selectedTime
                // Live and past follow the same half-open rule: when now equals stop, the program
                // counts as past, not live.
                val isLive = now in program.start until program.stop
                val istVorbei = program.stop <= now
                val breite = mass.breite(clippedStop - clippedStart)
                val tile = breite - TILE_GAP
                // Cells no wider than the gap are not drawn at all. At 6.75 dp per minute, that is
                // any visible span up to about 36 seconds.
                if (tile > 0.dp) Box(
                    modifier = Modifier
                        .offset(x = mass.breite(clippedStart - windowStart))
                        .width(tile)
                        .height(ROW_HEIGHT)
                        .then(
                            if (istCursorZelle)
                                Modifier.shadow(
                                    10.dp,
                                    RoundedCornerShape(6.dp),
                                    ambientColor = accentOrange,
                                    spotColor = accentOrange
                                )
                            else Modifier
                        )
                        .then(
                            if (onProgramTap != null || onProgramLongPress != null) {
                                // Keyed on start and stop, so the detector restarts when a
                                // different program takes this position. The callbacks themselves
                                // are read through the updated states.
                                Modifier.pointerInput(program.start, program.stop) {
                                    detectTapGestures(
                                        onTap = { programTap.value?.invoke(program) },
                                        onLongPress = { programLongPress.value?.invoke(program) }
                                    )
                                }
                            } else Modifier
                        )
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            when {
                                // Background priority: cursor first, then live, then past, then
                                // future.
                                istCursorZelle -> EpgFarben.zelleGewaehlt
                                isLive -> EpgFarben.zelleLaeuft
                                istVorbei -> EpgFarben.zelleVorbei
                                else -> EpgFarben.zelle
                            }
                        )
                        .border(if (istCursorZelle) 2.dp else 1.dp,
                                if (istCursorZelle) accentOrange else EpgFarben.rand, RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Column {
                        Text(
                            text = program.title,
                            color = if (istCursorZelle || isLive) EpgFarben.textHell else if (istVorbei) EpgFarben.textGedimmt.copy(alpha = 0.7f) else EpgFarben.textHell.copy(alpha = 0.85f),
                            fontWeight = if (istCursorZelle) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The time range appears only in cells at least 92 dp wide. At 6.75 dp per
                        // minute, that means 96 dp before the gap, or about 14.2 visible minutes.
                        if (tile >= 92.dp) {
                            Text(
                                text = "${formatEpgTime(program.start)} – ${formatEpgTime(program.stop)}",
                                color = if (istCursorZelle) accentOrange.copy(alpha = 0.9f) else EpgFarben.textGedimmt,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Erinnerung (Glocke) oben rechts, wenn eine Erinnerung zu dieser Zelle
                    // gemerkt ist.
                    if (erinnerungen.contains("${channel.favoriteKey}|${program.start}")) {
                        // The lookup key is the channel's favoriteKey, a pipe, and the unclipped
                        // program start in milliseconds, matching the format described on the
                        // erinnerungen parameter.
                        Icon(
                            Icons.Filled.NotificationsActive,
                            contentDescription = "Erinnerung",
                            modifier = Modifier.align(Alignment.TopEnd).size(14.dp),
                            tint = accentOrange
                        )
                    }
                    if (isLive) {
                        val dauer = program.stop - program.start
                        // dauer is positive here because isLive requires start <= now < stop.
                        // Example: for 20:00–21:00 with now at 20:15 this gives 0.25, a bar
                        // spanning a quarter of the cell's padded content width.
                        val anteil = ((now - program.start).toFloat() / dauer.toFloat()).coerceIn(0f, 1f)
                        Box(
                            Modifier.align(Alignment.BottomStart).padding(bottom = 0.dp)
                                .fillMaxWidth(anteil).height(2.dp).background(accentOrange.copy(alpha = 0.7f))
                        )
                    }
                }
            }
            }
        } else {
            // Keine Programmdaten: gedimmte Flaeche mit Hinweis, ob noch geladen wird.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(ROW_HEIGHT)
                    .clip(RoundedCornerShape(6.dp))
                    .background(EpgFarben.zelleVorbei)
                    .border(1.dp, EpgFarben.rand.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.CenterStart
            ) {
                // Also shown when a channel has programs but none of them overlap the window.
                Text(
                    text = if (epgLaedt) "Programm wird geladen …" else "Keine Programmdaten",
                    color = EpgFarben.textGedimmt,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 12.dp)
                )
            }
        }
    }
}

/** Tag-Label ("Heute · Sa 18. Jul", "Morgen · …", "Gestern · …", sonst "EE d. MMM"). */
private fun formatEpgDay(timeMs: Long, now: Long): String {
    // Day boundaries use local midnight in the device's default time zone. Tomorrow and yesterday
    // are taken as fixed 24-hour offsets from that midnight.
    val heute = floorToDay(now)
    // The date text always uses German weekday and month names, whatever the device locale.
    val tag = java.text.SimpleDateFormat("EE d. MMM", java.util.Locale.GERMANY)
        .format(java.util.Date(timeMs))
    return when {
        // Each range includes its starting midnight and excludes the next, so 00:00 of the next
        // day already counts as Morgen. Anything before yesterday or after tomorrow gets the plain
        // date.
        timeMs >= heute && timeMs < heute + DAY_MS -> "Heute · $tag"
        timeMs < heute + 2 * DAY_MS && timeMs >= heute + DAY_MS -> "Morgen · $tag"
        timeMs < heute && timeMs >= heute - DAY_MS -> "Gestern · $tag"
        else -> tag
    }
}

/**
 * Keeps the calendar date of t in the default time zone and zeroes hour, minute, second and
 * millisecond, which gives that day's local midnight.
 */
private fun floorToDay(t: Long): Long {
    val c = java.util.Calendar.getInstance()
    c.timeInMillis = t
    c.set(java.util.Calendar.HOUR_OF_DAY, 0)
    c.set(java.util.Calendar.MINUTE, 0)
    c.set(java.util.Calendar.SECOND, 0)
    c.set(java.util.Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

/**
 * 24 hours in milliseconds, 86,400,000.
 */
private const val DAY_MS = 24 * 60 * 60_000L
