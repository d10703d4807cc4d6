/*
 * Maps remote color keys to screen actions as a flow collector: red goes back, yellow shows
 * favorites, and green toggles the previewed channel's favorite.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.util.ColorKey
import kotlinx.coroutines.flow.FlowCollector

internal class ColorKeyCollector(
    private val onBack: () -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
    private val onShowFavorites: () -> Unit,
    private val previewKey: MutableState<String?>,
    private val visibleChannels: List<Channel>
) : FlowCollector<ColorKey> {
    override suspend fun emit(value: ColorKey) {
        when (value) {
            ColorKey.Red -> onBack()
            // Green does nothing when no key is previewed or no visible channel has a matching
            // favoriteKey. Only the first match is toggled.
            ColorKey.Green -> previewKey.value?.let { key ->
                visibleChannels.firstOrNull { it.favoriteKey == key }
                    ?.let(onToggleFavorite)
            }
            ColorKey.Yellow -> onShowFavorites()
            ColorKey.Blue -> Unit
        }
    }
}

/*
 * Collects colour key presses from a flow and turns each into an EPG guide action for the channel
 * at selectedIndex. Red hands all guide state, callbacks and the message holder to
 * epgGuideRoteTaste, green toggles the favorite and yellow switches to the classic list.
 */

/** Führt die Aktionen der Farbtasten im EPG-Guide aus. */
internal class EpgGuideColorKeyCollector(
    private val channels: List<Channel>,
    private val selectedIndex: Int,
    private val onToggleFavorite: (Channel) -> Unit,
    private val onShowClassicList: () -> Unit,
    private val onToggleErinnerung: (Channel, EpgProgram, (String) -> Unit) -> Unit,
    private val onRecord: (Channel, EpgProgram, (String) -> Unit) -> Unit,
    private val onBack: () -> Unit,
    private val epgByChannel: Map<String, List<EpgProgram>>,
    private val selectedTime: MutableLongState,
    private val now: MutableLongState,
    private val meldung: MutableState<String?>
) : FlowCollector<ColorKey> {
    override suspend fun emit(value: ColorKey) {
        when (value) {
                        ColorKey.Red -> epgGuideRoteTaste(channels, selectedIndex, onToggleErinnerung, onRecord, onBack, epgByChannel, selectedTime, now, meldung)
                        // getOrNull skips the callback when the index lies outside the list, e.g.
                        // index 5 with only 3 channels, or any index with an empty list.
                        ColorKey.Green -> channels.getOrNull(selectedIndex)?.let(onToggleFavorite)
                        ColorKey.Yellow -> onShowClassicList()
                        ColorKey.Blue -> Unit
                    }
    }
}
