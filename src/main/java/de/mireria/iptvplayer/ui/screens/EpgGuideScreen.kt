/*
 * The programme guide of a group or favourites list: a header with the selected channel's star, pin
 * and options, a panel with the programme under the cursor and its description, and the EpgGrid.
 * Up/Down choose the channel, Left/Right the programme, OK plays it (a past programme with archive as
 * catch-up, otherwise live), the menu key opens the channel options. In the select mode an options
 * entry starts, OK puts the channel into the chosen list instead of playing it.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.ui.components.EPG_GRID_SLOT_MS
import de.mireria.iptvplayer.ui.components.EPG_GRID_WINDOW_MS
import de.mireria.iptvplayer.ui.components.EPG_NOW_LINE_OFFSET_MS
import de.mireria.iptvplayer.ui.components.EpgFarben
import de.mireria.iptvplayer.ui.components.EpgGrid
import de.mireria.iptvplayer.ui.components.FocusableIconButton
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.floorToSlot
import de.mireria.iptvplayer.ui.components.rememberEpgBeschreibung
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.FavoritenZiele
import de.mireria.iptvplayer.ui.util.SenderOption
import de.mireria.iptvplayer.ui.util.SenderOptionen
import de.mireria.iptvplayer.ui.util.formatEpgTime
import de.mireria.iptvplayer.ui.util.sendername
import de.mireria.iptvplayer.util.ColorKeyEvents
import de.mireria.iptvplayer.util.MenuKeyEvents
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Die Sendung eines Senders, die [zeit] enthält; das Programm ist nach XMLTV-Kennung (tvgId) abgelegt. */
internal fun sendungAn(channel: Channel, epgByChannel: Map<String, List<EpgProgram>>, zeit: Long): EpgProgram? =
    channel.tvgId?.let { epgByChannel[it] }?.firstOrNull { zeit >= it.start && zeit < it.stop }

/** Rote Taste: künftige Sendung → Erinnerung, laufende → Aufnahme, sonst zurück. */
internal fun epgGuideRoteTaste(
    channels: List<Channel>,
    selectedIndex: Int,
    onToggleErinnerung: (Channel, EpgProgram, (String) -> Unit) -> Unit,
    onRecord: (Channel, EpgProgram, (String) -> Unit) -> Unit,
    onBack: () -> Unit,
    epgByChannel: Map<String, List<EpgProgram>>,
    selectedTime: MutableLongState,
    now: MutableLongState,
    meldung: MutableState<String?>,
) {
    val channel = channels.getOrNull(selectedIndex) ?: return onBack()
    val program = sendungAn(channel, epgByChannel, selectedTime.longValue) ?: return onBack()
    when {
        program.start > now.longValue -> onToggleErinnerung(channel, program) { meldung.value = it }
        program.stop > now.longValue -> onRecord(channel, program) { meldung.value = it }
        else -> onBack()
    }
}

/** OK: eine vergangene Sendung eines Senders mit Archiv wird nachgeholt, sonst läuft der Sender live. */
internal fun epgGuideActivate(
    selectedIndex: Int,
    channels: List<Channel>,
    epgByChannel: Map<String, List<EpgProgram>>,
    selectedTime: MutableLongState,
    onChannelSelected: (Int, List<Channel>, EpgProgram?) -> Unit,
    now: MutableLongState,
) {
    val channel = channels.getOrNull(selectedIndex) ?: return
    val program = sendungAn(channel, epgByChannel, selectedTime.longValue)
    val nachholen = program != null && program.stop <= now.longValue && channel.tvArchive
    onChannelSelected(selectedIndex, channels, if (nachholen) program else null)
}

internal fun epgGuideTogglePinAt(onTogglePin: (Channel) -> Unit, channels: List<Channel>, selectedIndex: Int) {
    channels.getOrNull(selectedIndex)?.let(onTogglePin)
}

internal fun toggleFavoritIn(
    onToggleFavorite: (Channel) -> Unit,
    onToggleExtraFavorite: (Channel, Int) -> Unit,
    ziel: FavoritenZiele.Ziel,
    channel: Channel,
) {
    if (ziel.index == null) onToggleFavorite(channel) else onToggleExtraFavorite(channel, ziel.index)
}

@Composable
fun EpgGuideScreen(
    channels: List<Channel>,
    epgByChannel: Map<String, List<EpgProgram>>,
    beschreibungen: EpgDescriptionStore?,
    favorites: List<String>,
    extraListNames: List<String>,
    extraListEnabled: List<Boolean>,
    allExtraFavorites: List<List<String>>,
    title: String,
    onChannelSelected: (Int, List<Channel>, EpgProgram?) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onToggleExtraFavorite: (Channel, Int) -> Unit,
    onShowClassicList: () -> Unit,
    onBack: () -> Unit,
    errorMessage: String?,
    pinnedChannels: List<String>,
    onTogglePin: ((Channel) -> Unit)?,
    onOpenChannelOrder: (() -> Unit)?,
    onOpenMenu: () -> Unit,
    isFavoritesView: Boolean,
    epgLaedt: Boolean,
    onRecord: (Channel, EpgProgram, (String) -> Unit) -> Unit,
    erinnerungen: Set<String>,
    onToggleErinnerung: (Channel, EpgProgram, (String) -> Unit) -> Unit,
) {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val selectedTime = remember { mutableLongStateOf(now.longValue) }
    var windowStart by remember { mutableLongStateOf(floorToSlot(now.longValue - EPG_NOW_LINE_OFFSET_MS)) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    val meldung = remember { mutableStateOf<String?>(null) }
    val gewaehltesZiel = remember { mutableStateOf<FavoritenZiele.Ziel?>(null) }
    val optionsOpen = remember { mutableStateOf(false) }
    val optionsHighlight = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val gridFokus = remember { FocusRequester() }
    val index = selectedIndex.coerceIn(0, (channels.size - 1).coerceAtLeast(0))
    val channel = channels.getOrNull(index)

    // Fortschritt und Jetzt-Linie laufen mit.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    LaunchedEffect(meldung.value) { if (meldung.value != null) { delay(4_000); meldung.value = null } }
    LaunchedEffect(Unit) { runCatching { gridFokus.requestFocus() } }
    // Die Menütaste öffnet hier die Senderoptionen statt des Hauptmenüs.
    DisposableEffect(Unit) {
        val owner = Any()
        MenuKeyEvents.claim(owner)
        MenuKeyDisposable(owner)
    }
    val menuTaste = remember { OptionsMenuKeyCollector(gewaehltesZiel, optionsOpen, optionsHighlight) }
    LaunchedEffect(channels, index, epgByChannel) {
        ColorKeyEvents.pressed.collect(
            EpgGuideColorKeyCollector(channels, index, onToggleFavorite, onShowClassicList, onToggleErinnerung, onRecord, onBack, epgByChannel, selectedTime, now, meldung),
        )
    }

    fun zeitSetzen(t: Long) {
        selectedTime.longValue = t
        if (t < windowStart) windowStart = floorToSlot(t)
        if (t >= windowStart + EPG_GRID_WINDOW_MS) windowStart = floorToSlot(t) - EPG_GRID_WINDOW_MS + EPG_GRID_SLOT_MS
    }
    fun zeitSchritt(vor: Boolean) {
        val c = channel ?: return
        val sendungen = c.tvgId?.let { epgByChannel[it] }.orEmpty().sortedWith(EpgProgramStartComparator())
        val t = selectedTime.longValue
        val jetzt = sendungAn(c, epgByChannel, t)
        val ziel = if (vor) sendungen.firstOrNull { it.start >= (jetzt?.stop ?: (t + 1)) }?.start ?: (t + EPG_GRID_SLOT_MS)
        else sendungen.lastOrNull { it.stop <= (jetzt?.start ?: t) }?.start ?: (t - EPG_GRID_SLOT_MS)
        zeitSetzen(ziel)
    }
    val ziele = FavoritenZiele.ziele(extraListNames, extraListEnabled)
    val ziel = FavoritenZiele.gueltigesZiel(ziele, gewaehltesZiel.value)
    fun okGedrueckt() {
        val waehlZiel = gewaehltesZiel.value
        if (waehlZiel != null) channel?.let { toggleFavoritIn(onToggleFavorite, onToggleExtraFavorite, FavoritenZiele.gueltigesZiel(ziele, waehlZiel), it) }
        else epgGuideActivate(index, channels, epgByChannel, selectedTime, onChannelSelected, now)
    }

    Column(Modifier.fillMaxSize().background(EpgFarben.hintergrund)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                gewaehltesZiel.value?.let { Text(FavoritenZiele.zielHinweis(ziel) + " – OK legt Sender ab", color = accentOrange, style = MaterialTheme.typography.bodySmall) }
            }
            if (channel != null) {
                val sternDrin = FavoritenZiele.istDrin(ziel, channel.favoriteKey, favorites, allExtraFavorites)
                FocusableIconButton(onClick = ToggleFavoriteAction(ziel, channel, onToggleFavorite, onToggleExtraFavorite), content = { FavoriteStarIcon(sternDrin, ziel)(it) })
                if (onTogglePin != null) Icon(
                    Icons.Filled.PushPin,
                    contentDescription = if (channel.favoriteKey in pinnedChannels) "Anheften lösen" else "Oben anheften",
                    tint = if (channel.favoriteKey in pinnedChannels) accentGold else textSecondary,
                    modifier = Modifier.size(32.dp).pointerInput(index, channels) { togglePinOnTap(index, onTogglePin, channels) },
                )
            }
            Icon(
                if (gewaehltesZiel.value != null) Icons.Filled.Close else Icons.Filled.MoreVert,
                contentDescription = "Optionen",
                tint = textSecondary,
                modifier = Modifier.size(32.dp).pointerInput(gewaehltesZiel.value) { tapOnOptionsTarget(gewaehltesZiel.value != null, gewaehltesZiel, optionsHighlight, optionsOpen) },
            )
        }
        // Die Sendung unter dem Cursor mit Beschreibung; Tippen spielt sie ab.
        val program = channel?.let { sendungAn(it, epgByChannel, selectedTime.longValue) }
        val beschreibung by rememberEpgBeschreibung(beschreibungen, program?.descStelle ?: -1)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                .pointerInput(index, channels, epgByChannel) { selectChannelOnTap(index, channels, epgByChannel, selectedTime, onChannelSelected, now) },
        ) {
            Text(
                listOfNotNull(channel?.let { sendername(it.name) }, program?.let { "${formatEpgTime(it.start)}–${formatEpgTime(it.stop)}  ${it.title}" }).joinToString("  ·  "),
                style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            beschreibung?.let { Text(it, color = textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            (meldung.value ?: errorMessage)?.let { Text(it, color = accentOrange, style = MaterialTheme.typography.bodyMedium) }
        }
        if (channels.isEmpty()) {
            Text(
                if (isFavoritesView) "Noch keine Sender in dieser Liste" else "Keine Kanäle in dieser Kategorie",
                color = textSecondary, modifier = Modifier.padding(24.dp).focusRequester(gridFokus).focusable(),
            )
        } else EpgGrid(
            channels = channels,
            epgByChannel = epgByChannel,
            selectedChannelIndex = index,
            selectedTime = selectedTime.longValue,
            windowStart = windowStart,
            now = now.longValue,
            modifier = Modifier.weight(1f).focusRequester(gridFokus).focusable().onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (e.key) {
                    Key.DirectionUp -> if (index > 0) { selectedIndex = index - 1; true } else false
                    Key.DirectionDown -> { selectedIndex = (index + 1).coerceAtMost(channels.size - 1); true }
                    Key.DirectionLeft -> { zeitSchritt(false); true }
                    Key.DirectionRight -> { zeitSchritt(true); true }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> { okGedrueckt(); true }
                    Key.Menu -> { scope.launch { menuTaste.emit(Unit) }; true }
                    Key.Back -> if (gewaehltesZiel.value != null) { gewaehltesZiel.value = null; true } else false
                    else -> false
                }
            },
            pinnedKeys = pinnedChannels,
            epgLaedt = epgLaedt,
            erinnerungen = erinnerungen,
            onChannelTap = { i ->
                selectedIndex = i
                epgGuideActivate(i, channels, epgByChannel, selectedTime, onChannelSelected, now)
            },
            onProgramTap = { i, p ->
                selectedIndex = i
                zeitSetzen(if (now.longValue in p.start until p.stop) now.longValue else p.start)
                epgGuideActivate(i, channels, epgByChannel, selectedTime, onChannelSelected, now)
            },
            onProgramLongPress = { i, p ->
                selectedIndex = i
                zeitSetzen(p.start)
                optionsHighlight.intValue = 0
                optionsOpen.value = true
            },
        )
    }

    if (optionsOpen.value && channel != null) {
        val optionen = SenderOptionen.baue(
            ziele = ziele,
            senderKey = channel.favoriteKey,
            hauptFavoriten = favorites,
            extraFavoriten = allExtraFavorites,
            waehlmodusMoeglich = !isFavoritesView,
            anheftenMoeglich = onTogglePin != null,
            angeheftet = channel.favoriteKey in pinnedChannels,
            sortierenMoeglich = onOpenChannelOrder != null,
        )
        val optionFokus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { optionFokus.requestFocus() } }
        AlertDialog(
            onDismissRequest = { optionsOpen.value = false },
            confirmButton = {},
            title = { Text(sendername(channel.name)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    optionen.forEachIndexed { i, option ->
                        FocusableRow(
                            onClick = {
                                optionsOpen.value = false
                                when (option.art) {
                                    SenderOption.Art.FAVORIT -> ToggleFavoriteAction(option.ziel ?: ziel, channel, onToggleFavorite, onToggleExtraFavorite)()
                                    SenderOption.Art.WAEHLMODUS_AN -> gewaehltesZiel.value = option.ziel
                                    SenderOption.Art.ANHEFTEN -> onTogglePin?.invoke(channel)
                                    SenderOption.Art.SORTIEREN -> onOpenChannelOrder?.invoke()
                                    SenderOption.Art.KLASSISCHE_LISTE -> onShowClassicList()
                                    SenderOption.Art.EINSTELLUNGEN -> onOpenMenu()
                                }
                                runCatching { gridFokus.requestFocus() }
                            },
                            modifier = if (i == optionsHighlight.intValue.coerceIn(0, optionen.size - 1)) Modifier.focusRequester(optionFokus) else Modifier,
                            onFocusChanged = { if (it) optionsHighlight.intValue = i },
                        ) { Text(option.label) }
                    }
                }
            },
        )
    }
}
