/*
 * Turns a launcher request into navigation for the selected line. It acts only when a request is
 * observed and a line is chosen; the actual target comes from LauncherSprung.abholen(), and
 * sprungLaeuft is set once a target exists. Media targets go through enterMedia with their tab,
 * recordings navigate directly, and guide and channel targets change UI state inside the
 * enterBrowsing callback.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.AppViewModel

/** Übernahme des Launcher-Auftrags: je nach Ziel Mediathek, Aufnahmen,
 *  Programmführer oder einen Sender öffnen. */
internal suspend fun launcherNavigation(
    navController: NavHostController,
    viewModel: AppViewModel,
    launcherAuftrag: State<LauncherSprung.Ziel?>,
    currentLine: MutableState<Line?>,
    sprungLaeuft: MutableState<Boolean>,
    launcherEinstieg: MutableState<String?>,
    selectedTab: MutableState<MediaTab>,
    showFavoritesOnly: MutableState<Boolean>,
    activeExtraListIndex: MutableState<Int?>,
    showClassicChannelList: MutableState<Boolean>,
    sprungZappListe: MutableState<List<String>?>,
    sprungKanal: MutableState<String?>,
) {
    // The observed request only acts as a trigger; its value is not used further.
    launcherAuftrag.value ?: return
    // Returns before abholen is called, so no target is fetched while no line is chosen.
    if (currentLine.value == null) return
    val ziel = LauncherSprung.abholen() ?: return
    sprungLaeuft.value = true
    when (ziel) {
        LauncherSprung.Ziel.Live -> {
            launcherEinstieg.value = "browse"
            enterMedia(viewModel, currentLine, navController, selectedTab, MediaTab.LIVE)
        }
        LauncherSprung.Ziel.Filme -> {
            launcherEinstieg.value = "browse"
            enterMedia(viewModel, currentLine, navController, selectedTab, MediaTab.VOD)
        }
        LauncherSprung.Ziel.Serien -> {
            launcherEinstieg.value = "browse"
            enterMedia(viewModel, currentLine, navController, selectedTab, MediaTab.SERIES)
        }
        LauncherSprung.Ziel.Aufnahmen -> {
            launcherEinstieg.value = "recordings"
            navController.navigate("recordings")
        }
        LauncherSprung.Ziel.Programmfuehrer -> {
            val line = currentLine.value ?: return
            // The tab and list settings apply only when enterBrowsing runs this callback.
            viewModel.enterBrowsing(line) {
                selectedTab.value = MediaTab.LIVE
                showFavoritesOnly.value = true
                activeExtraListIndex.value = null
                showClassicChannelList.value = false
                launcherEinstieg.value = "live_channels"
                navController.navigate("live_channels")
            }
        }
        is LauncherSprung.Ziel.Kanal -> {
            val line = currentLine.value ?: return
            // Unlike the guide branch, this one does not navigate; it only hands over the zap list
            // and the channel key.
            viewModel.enterBrowsing(line) {
                selectedTab.value = MediaTab.LIVE
                sprungZappListe.value = ziel.zappListe
                sprungKanal.value = ziel.favoritenSchluessel
            }
        }
    }
}
