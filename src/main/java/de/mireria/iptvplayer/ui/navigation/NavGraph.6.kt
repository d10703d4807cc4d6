package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.EpgUiState
import de.mireria.iptvplayer.ui.screens.ChannelListScreen
import de.mireria.iptvplayer.ui.screens.EpgGuideScreen
import de.mireria.iptvplayer.util.BackKeyEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast

@Composable
fun AnimatedContentScope.channelScreenContent(
    viewModel: AppViewModel,
    scope: CoroutineScope,
    navController: NavHostController,
    currentLine: MutableState<Line?>,
    activeExtraListIndex: MutableState<Int?>,
    selectedCategory: MutableState<String?>,
    showFavoritesOnly: MutableState<Boolean>,
    showClassicChannelList: MutableState<Boolean>,
    extraListNames: State<List<String>>,
    extraListEnabled: State<List<Boolean>>,
    playerChannels: MutableState<List<Channel>>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    channelBackStackEntry: NavBackStackEntry,
) {
    val line = currentLine.value
    val channelsState by viewModel.channelsState.collectAsState()
    val epgState by viewModel.epgState.collectAsState()
    val lineId = line?.id
    // Keyed on lineId alone, so switching the line builds a new flow. Without a line the list
    // stays empty, and collectAsState starts empty until the first emission.
    val favorites by remember(lineId) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // Externe Favoriten-Listen: die gerade aktive Liste und alle Listen zusammen.
    val activeListIndex = activeExtraListIndex.value
    // The key includes activeListIndex, so choosing another extra list re-subscribes. A null index
    // means no extra list is active, and the result stays empty.
    val extraFavorites by remember(lineId, activeListIndex) {
        if (line != null && activeListIndex != null) {
            viewModel.extraFavoritesFor(line.id, activeListIndex)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(initial = emptyList())
    val allExtraFavorites by remember(lineId) {
        line?.let { viewModel.allExtraFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())

    val category = selectedCategory.value
    val favoritesOnly = showFavoritesOnly.value
    val extraFavoritesOnly = activeListIndex != null
    // Nur in einer normalen Kategorie gibt es angeheftete Kanäle und eine gespeicherte
    // Reihenfolge.
    val inCategory = !favoritesOnly && !extraFavoritesOnly && category != null
    // Both flows depend on inCategory as well as category, so entering a favourite view drops the
    // category's pins and order without clearing selectedCategory.
    val pinnedChannels by remember(lineId, category, inCategory) {
        if (line != null && category != null && inCategory) {
            viewModel.pinnedChannelsFor(line.id, category)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(initial = emptyList())
    val channelOrder by remember(lineId, category, inCategory) {
        if (line != null && category != null && inCategory) {
            viewModel.channelOrderFor(line.id, category)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(initial = emptyList())

    val loadedChannels = (channelsState as? ChannelsUiState.Loaded)?.channels ?: emptyList()
    val guideChannels = when {
        // Reine Favoritenansicht: nur die gespeicherten Kanäle in Favoriten-Reihenfolge –
        // unabhängig davon, welche Kategorie zuletzt gewählt war.
        favoritesOnly ->
            favorites.mapNotNull { key -> loadedChannels.firstOrNull { it.favoriteKey == key } }
        // Eigene Liste: analog zur Haupt-Favoritenansicht, nur aus der jeweiligen Liste.
        extraFavoritesOnly ->
            extraFavorites.mapNotNull { key -> loadedChannels.firstOrNull { it.favoriteKey == key } }
        else -> {
            // Channels without a number sort after numbered ones. applyGroupOrder then applies the
            // saved order and pins on top, matched by favoriteKey.
            val base = loadedChannels
                .filter { it.groupTitle == category }
                .sortedWith(ChannelNumberComparator(nullsLast(naturalOrder())))
            applyGroupOrder(base, channelOrder, pinnedChannels) { it.favoriteKey }
        }
    }

    // Gesetzte Erinnerungen für den Erinnerungs-Toggle.
    val erinnerungen by viewModel.erinnerungen.collectAsState()

    // The guide is only possible in a category or favourite view. With no category and no
    // favourite view active, control falls through to the classic list.
    if (inCategory || favoritesOnly || extraFavoritesOnly) {
        // Ohne klassische Senderliste wird der EPG-Guide gezeigt.
        if (!showClassicChannelList.value) {
            val epgEinzeln by viewModel.epgEinzelnAktiv.collectAsState()

            // Keyed on the filtered channel list and the toggle, so playback restarts whenever the
            // visible guide rows change. When epgEinzeln is false or null, playback is stopped
            // rather than left running for a stale list.
            LaunchedEffect(guideChannels, epgEinzeln) {
                if (epgEinzeln == true) {
                    viewModel.aktualisiereEpgWiedergabe(guideChannels)
                } else {
                    viewModel.stoppeEpgWiedergabe()
                }
            }

            val title = when {
                favoritesOnly -> "Favoriten"
                // An index outside the name list falls back to "Liste" instead of throwing.
                activeListIndex != null -> extraListNames.value.getOrNull(activeListIndex) ?: "Liste"
                else -> category ?: ""
            }

            EpgGuideScreen(
                guideChannels,
                (epgState as? EpgUiState.Loaded)?.byChannel ?: emptyMap(),
                (epgState as? EpgUiState.Loaded)?.beschreibungen,
                favorites,
                extraListNames.value,
                extraListEnabled.value,
                allExtraFavorites,
                title,
                { index, channels, program ->
                    playerChannels.value = channels
                    // The guide plays the channel list live, with the chosen past program as
                    // catch-up when there is one. Series id and content keys are cleared so no
                    // earlier series state carries over.
                    playerSeriesId.value = null
                    playerContentKeys.value = emptyList()
                    playerStartIndex.value = index
                    playerIsLive.value = true
                    playerCatchUpProgram.value = program
                    navController.navigate("player")
                },
                { channel ->
                    if (line != null) {
                        // Favourite toggles do nothing without an active line, since favourites
                        // are stored per line id.
                        viewModel.toggleFavorite(line.id, channel.favoriteKey)
                    }
                },
                { channel, listIndex ->
                    if (line != null) {
                        viewModel.toggleExtraFavorite(line.id, channel.favoriteKey, listIndex)
                    }
                },
                { showClassicChannelList.value = true },
                { BackKeyEvents.emit() },
                (epgState as? EpgUiState.Error)?.message,
                pinnedChannels,
                if (inCategory && line != null && category != null) {
                    { channel -> viewModel.togglePinnedChannel(line.id, category, channel.favoriteKey) }
                } else {
                    null
                },
                if (inCategory && line != null && category != null) {
                    { navController.navigate("channel_order") }
                } else {
                    null
                },
                { navController.navigate("menu") { launchSingleTop = true } },
                favoritesOnly || extraFavoritesOnly,
                epgState is EpgUiState.Loading || epgState is EpgUiState.Idle,
                { channel, program, rueckmeldung -> launchProgramFeedback(scope, channel, program, rueckmeldung) },
                erinnerungen,
                viewModel::erinnerungUmschalten,
            )
            // Returning here skips the ChannelListScreen below, so the guide and the classic list
            // are never composed together. The classic list is reached only when the guide branch
            // is not taken.
            return@channelScreenContent
        }
    }

    // Hier den vollen Senderzustand übergeben, nicht guideChannels; gefiltert wird über
    // das Prädikat.
    ChannelListScreen(
        channelsState,
        (epgState as? EpgUiState.Loaded)?.byChannel ?: emptyMap(),
        (epgState as? EpgUiState.Loaded)?.beschreibungen,
        favorites,
        { channel ->
            when {
                // Membership here matches the guide's filtering, but ordering is left to the list
                // screen, which receives the pin and order data separately.
                favoritesOnly -> channel.favoriteKey in favorites
                extraFavoritesOnly -> channel.favoriteKey in extraFavorites
                else -> channel.groupTitle == category
            }
        },
        favoritesOnly,
        extraFavoritesOnly,
        extraFavorites,
        extraListNames.value,
        extraListEnabled.value,
        allExtraFavorites,
        pinnedChannels,
        channelOrder,
        if (line != null && category != null && inCategory) {
            { channel -> viewModel.togglePinnedChannel(line.id, category, channel.favoriteKey) }
        } else {
            null
        },
        when {
            favoritesOnly -> "Noch keine Favoriten – Stern bei einem Kanal antippen"
            activeListIndex != null -> {
                val names = extraListNames.value
                // Unnamed or out-of-range lists read as "dieser Liste" in the empty message.
                val listName = names.getOrNull(activeListIndex) ?: "dieser Liste"
                "Noch keine Kanäle in \"$listName\" – in einer Gruppe über die Menü-Taste " +
                    "oder den Favoriten-Wählmodus hinzufügen"
            }
            else -> "Keine Kanäle in dieser Kategorie"
        },
        { index, channels ->
            playerChannels.value = channels
            playerSeriesId.value = null
            playerContentKeys.value = emptyList()
            playerStartIndex.value = index
            // The classic list always starts live playback with no catch-up program, unlike the
            // guide callback.
            playerIsLive.value = true
            playerCatchUpProgram.value = null
            navController.navigate("player")
        },
        { channel ->
            if (line != null) {
                viewModel.toggleFavorite(line.id, channel.favoriteKey)
            }
        },
        { channel, listIndex ->
            if (line != null) {
                viewModel.toggleExtraFavorite(line.id, channel.favoriteKey, listIndex)
            }
        },
        { BackKeyEvents.emit() },
        { showFavoritesOnly.value = true },
    )
}
