/*
 * Turns a pending jump, stored as a channel key in sprungKanal, into a playlist and opens the
 * "player" route. Each early return before the lookup leaves the jump pending, so it goes ahead
 * only on a later call, once channels are loaded and favorites exist. The playlist comes from the
 * zap list if that list holds the key, else from the favorites if the key is among them, else from
 * the channel's group. After the lookup, the key and the zap list are cleared; a miss resets
 * sprungLaeuft, and a hit fills the player states and navigates.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState

import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast

import kotlinx.coroutines.flow.first

/**
 * Startet die Wiedergabe des in [sprungKanal] gemerkten Kanals: aus der Zapp-Liste, den
 * Favoriten oder der Gruppe des Kanals (mit gespeicherter und gehefteter Reihenfolge der Line).
 * Ohne passenden Kanal wird der Sprung verworfen und der Player nicht geöffnet.
 */
internal suspend fun playerNavigation(
    navController: NavHostController,
    sprungKanal: MutableState<String?>,
    sprungKanaele: State<ChannelsUiState>,
    sprungLaeuft: MutableState<Boolean>,
    sprungFavoriten: State<List<String>?>,
    sprungZappListe: MutableState<List<String>?>,
    currentLine: MutableState<Line?>,
    viewModel: AppViewModel,
    playerChannels: MutableState<List<Channel>>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    launcherEinstieg: MutableState<String?>,
) {
    // No key means no jump is pending, which is also the state after an earlier call used it up.
    val schluessel = readSprungKanal(sprungKanal) ?: return
    val geladen = readSprungKanaele(sprungKanaele) as? ChannelsUiState.Loaded
        ?: run {
            // Bei einem Ladefehler wird der gemerkte Sprung verworfen.
            if (readSprungKanaele(sprungKanaele) is ChannelsUiState.Error) {
                writeSprungKanal(sprungKanal, null)
                writeSprungLaeuft(sprungLaeuft, false)
            }
            // While channels are still loading, the key and sprungLaeuft stay as they are.
            return
        }
    // Erst weiter, wenn die Favoriten vorliegen.
    val favoriten = readSprungFavoriten(sprungFavoriten) ?: return
    val gesucht = geladen.channels.find { it.favoriteKey == schluessel }
    val zappListe = readSprungZappListe(sprungZappListe)
    val list = when {
        // A key that matches no loaded channel gives an empty list, so index becomes -1 and the
        // jump is dropped below.
        gesucht == null -> emptyList()
        // Enthält die Zapp-Liste den Kanal, wird in deren Reihenfolge gezappt.
        zappListe != null && zappListe.contains(schluessel) -> {
            val byKey = geladen.channels.associateBy { it.favoriteKey }
            // Zap-list keys with no loaded channel are skipped, so the start index counts only the
            // matched ones: zap list [a, x, b] with x missing gives [a, b], and a jump to b starts
            // at index 1.
            zappListe.mapNotNull { byKey[it] }
        }
        schluessel in favoriten -> favoriten.mapNotNull { key ->
            geladen.channels.find { it.favoriteKey == key }
        }
        else -> {
            val gruppe = gesucht.groupTitle
            val lineId = readCurrentLine(currentLine)?.id
            // Kanäle ohne Wert kommen ans Ende.
            val gruppenKanaele = geladen.channels
                .filter { it.groupTitle == gruppe }
                .sortedWith(compareBy(nullsLast(naturalOrder())) { it.channelNumber })
            // Without a current line, the saved and pinned orders are empty and the channel-number
            // sort stays; first() takes one emission from each flow.
            val gespeichert = lineId?.let { viewModel.channelOrderFor(it, gruppe).first() }.orEmpty()
            val geheftet = lineId?.let { viewModel.pinnedChannelsFor(it, gruppe).first() }.orEmpty()
            applyGroupOrder(gruppenKanaele, gespeichert, geheftet) { it.favoriteKey }
        }
    }
    // This finds the channel within the built list, not within all loaded channels, so the index
    // matches the list passed to the player.
    val index = list.indexOfFirst { it.favoriteKey == schluessel }
    // Both are cleared before the index check, so a failed lookup is not tried again on the next
    // call.
    writeSprungKanal(sprungKanal, null)
    writeSprungZappListe(sprungZappListe, null)
    if (index < 0) {
        writeSprungLaeuft(sprungLaeuft, false)
        return
    }
    // Live playback of the list; series id, content keys and catch-up program are reset so values
    // left from earlier playback do not carry over.
    writePlayerChannels(playerChannels, list)
    writePlayerSeriesId(playerSeriesId, null)
    writePlayerContentKeys(playerContentKeys, emptyList())
    writePlayerStartIndex(playerStartIndex, index)
    writePlayerIsLive(playerIsLive, true)
    writePlayerCatchUpProgram(playerCatchUpProgram, null)
    writeLauncherEinstieg(launcherEinstieg, "player")
    // This runs last, after every player state has been written.
    navController.navigate("player")
}

/**
 * These helpers only read or write the given state's value.
 */
private fun readSprungKanal(state: MutableState<String?>) = state.value
private fun readSprungKanaele(state: State<ChannelsUiState>) = state.value
private fun readSprungFavoriten(state: State<List<String>?>) = state.value
private fun readSprungZappListe(state: MutableState<List<String>?>) = state.value
private fun readCurrentLine(state: MutableState<Line?>) = state.value
private fun writeSprungKanal(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeSprungLaeuft(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeSprungZappListe(state: MutableState<List<String>?>, value: List<String>?) { state.value = value }
private fun writePlayerChannels(state: MutableState<List<Channel>>, value: List<Channel>) { state.value = value }
private fun writePlayerSeriesId(state: MutableState<String?>, value: String?) { state.value = value }
private fun writePlayerContentKeys(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun writePlayerStartIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun writePlayerIsLive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writePlayerCatchUpProgram(state: MutableState<EpgProgram?>, value: EpgProgram?) { state.value = value }
private fun writeLauncherEinstieg(state: MutableState<String?>, value: String?) { state.value = value }
