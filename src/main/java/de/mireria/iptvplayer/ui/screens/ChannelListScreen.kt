/*
 * The classic channel list: one row per channel with number, name and the running programme, in the
 * order of the favourites list or of the group (channel number, saved order, pinned channels first).
 * OK plays the channel, a long OK opens its favourite and pin options, and the colour keys go back
 * (red), toggle the focused channel's favourite (green) and show the favourites (yellow).
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.rememberEpgBeschreibung
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.FavoritenZiele
import de.mireria.iptvplayer.ui.util.SenderOption
import de.mireria.iptvplayer.ui.util.SenderOptionen
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import de.mireria.iptvplayer.ui.util.sendername
import de.mireria.iptvplayer.util.ColorKeyEvents
import kotlinx.coroutines.delay

/**
 * Keeps a clock, the focused channel key and the channel whose options are open in remembered
 * state, and derives the visible list anew on every recomposition from the load state, the filter
 * and the mode flags; OK reports the row's index together with that same list, so the index always
 * matches the order on screen.
 */
@Composable
fun ChannelListScreen(
    channelsState: ChannelsUiState,
    epgByChannel: Map<String, List<EpgProgram>>,
    beschreibungen: EpgDescriptionStore?,
    favorites: List<String>,
    filter: (Channel) -> Boolean,
    favoritesOnly: Boolean,
    extraFavoritesOnly: Boolean,
    extraFavorites: List<String>,
    extraListNames: List<String>,
    extraListEnabled: List<Boolean>,
    allExtraFavorites: List<List<String>>,
    pinnedChannels: List<String>,
    channelOrder: List<String>,
    onTogglePin: ((Channel) -> Unit)?,
    emptyText: String,
    onPlay: (Int, List<Channel>) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onToggleExtraFavorite: (Channel, Int) -> Unit,
    onBack: () -> Unit,
    onShowFavorites: () -> Unit,
) {
    // Any state other than Loaded gives an empty list here, and the caller's filter runs before
    // any ordering, so a favourite rejected by the filter is never shown.
    val loaded = (channelsState as? ChannelsUiState.Loaded)?.channels.orEmpty().filter(filter)
    // favoritesOnly wins over extraFavoritesOnly; in both list modes the key list sets the order
    // and keys without a loaded channel are dropped, e.g. favourites [b, x, a] with channels a and
    // b loaded gives [b, a]; otherwise channels are sorted by channelNumber with nulls last before
    // applyGroupOrder receives channelOrder and the pinned keys.
    val channels = when {
        favoritesOnly -> favorites.mapNotNull { key -> loaded.firstOrNull { it.favoriteKey == key } }
        extraFavoritesOnly -> extraFavorites.mapNotNull { key -> loaded.firstOrNull { it.favoriteKey == key } }
        else -> applyGroupOrder(loaded.sortedWith(compareBy(nullsLast(naturalOrder())) { it.channelNumber }), channelOrder, pinnedChannels) { it.favoriteKey }
    }
    // Passed with the clock value into sendungAn, so the running programme shown per row and in
    // the description changes when the loop below updates it.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Set when a row gains focus; it picks the channel whose description is shown and is handed to
    // the colour key collector.
    val previewKey = remember { mutableStateOf<String?>(null) }
    // While non-null, the options dialog at the end is shown for this channel; dismissing it or
    // choosing an option sets it back to null.
    val optionenFuer = remember { mutableStateOf<Channel?>(null) }
    val anfangsFokus = rememberAnfangsFokus()
    // Runs until the screen leaves composition, which cancels the coroutine at the delay, and
    // advances the clock every 30 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Keyed on the list so the collector is restarted with the current channels whenever ordering
    // or filtering changes.
    LaunchedEffect(channels) {
        ColorKeyEvents.pressed.collect(ColorKeyCollector(onBack, onToggleFavorite, onShowFavorites, previewKey, channels))
    }

    when {
        // Checked before the empty case so that a list that is still loading shows the spinner
        // rather than emptyText.
        channelsState is ChannelsUiState.Loading || channelsState is ChannelsUiState.Idle ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        channelsState is ChannelsUiState.Error ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(channelsState.message) }
        // Reached only when loading succeeded but the filter or the favourites mode left no
        // channels.
        channels.isEmpty() ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(emptyText, color = textSecondary) }
        else -> Column(Modifier.fillMaxSize()) {
            // weight(1f) lets the list take the remaining height, keeping the description text
            // visible below it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying items by favoriteKey keeps each row's identity and focus when the order
                // changes; only the first row carries the initial focus requester.
                itemsIndexed(channels, key = { _, ch -> ch.favoriteKey }) { index, channel ->
                    FocusableRow(
                        onClick = { onPlay(index, channels) },
                        modifier = if (index == 0) Modifier.focusRequester(anfangsFokus) else Modifier,
                        onFocusChanged = { if (it) previewKey.value = channel.favoriteKey },
                        onLongClick = { optionenFuer.value = channel },
                    ) {
                        // The pinned flag is worked out per row from pinnedChannels, and the
                        // programme is looked up at the current clock value.
                        ChannelRowContent(
                            channel, sendungAn(channel, epgByChannel, now.longValue), channel.favoriteKey in pinnedChannels,
                            favoritesOnly, extraFavoritesOnly, index, now,
                        )
                    }
                }
            }
            // Beschreibung der laufenden Sendung des fokussierten Senders.
            val vorschau = channels.firstOrNull { it.favoriteKey == previewKey.value }
            // Falls back to -1 when no row has focus yet or the focused channel has no programme
            // running.
            val beschreibung by rememberEpgBeschreibung(beschreibungen, vorschau?.let { sendungAn(it, epgByChannel, now.longValue) }?.descStelle ?: -1)
            // Shown only when a description was found, and limited to three lines so it cannot
            // push the list off the screen.
            beschreibung?.let {
                Text(it, color = textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 3, modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            }
        }
    }

    // Only favourite targets and the pin option are offered; the pin option is allowed only when
    // onTogglePin was supplied, and selection mode is switched off.
    optionenFuer.value?.let { channel ->
        val optionen = SenderOptionen.baue(
            ziele = FavoritenZiele.ziele(extraListNames, extraListEnabled),
            senderKey = channel.favoriteKey,
            hauptFavoriten = favorites,
            extraFavoriten = allExtraFavorites,
            waehlmodusMoeglich = false,
            anheftenMoeglich = onTogglePin != null,
            angeheftet = channel.favoriteKey in pinnedChannels,
        ).filter { it.art == SenderOption.Art.FAVORIT || it.art == SenderOption.Art.ANHEFTEN }
        AlertDialog(
            onDismissRequest = { optionenFuer.value = null },
            confirmButton = {},
            title = { Text(sendername(channel.name)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each choice closes the dialog first; an option with a target toggles that
                    // favourite list, and one without a target toggles the pin, which does nothing
                    // when onTogglePin is null.
                    optionen.forEach { option ->
                        FocusableRow(onClick = {
                            optionenFuer.value = null
                            val ziel = option.ziel
                            if (ziel != null) toggleFavoritIn(onToggleFavorite, onToggleExtraFavorite, ziel, channel) else onTogglePin?.invoke(channel)
                        }) { Text(option.label) }
                    }
                }
            },
        )
    }
}
