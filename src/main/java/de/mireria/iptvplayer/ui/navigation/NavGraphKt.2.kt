package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.screens.ChannelOrderScreen
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.flow.flowOf

// Channel order entry for the selected line and category. It reads the channels
// and the saved order and pinned lists, sorts the channels and builds the
// callbacks that change the order.
@Composable
internal fun channelOrderEntry(
    viewModel: AppViewModel,
    currentLineDelegate: MutableState<Line?>,
    selectedCategoryDelegate: MutableState<String?>,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val currentLine = currentLineDelegate.value
    val selectedCategory = selectedCategoryDelegate.value

    val channelsState by viewModel.channelsState.collectAsState()
    // Keyed on line id and category so a new flow is built only when either changes; a plain
    // remember would keep reading the first category's order.
    val channelOrder by remember(currentLine?.id, selectedCategory) {
        if (currentLine != null && selectedCategory != null) {
            viewModel.channelOrderFor(currentLine.id, selectedCategory)
        } else {
            // With no line or category there is nothing to look up; an empty order leaves the sort
            // by channel number and reports no custom order.
            flowOf(emptyList())
        }
    }.collectAsState(emptyList())
    val channelPinned by remember(currentLine?.id, selectedCategory) {
        if (currentLine != null && selectedCategory != null) {
            viewModel.pinnedChannelsFor(currentLine.id, selectedCategory)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(emptyList())

    // Anything but Loaded gives an empty list. Channels without a number sort after all numbered
    // ones, so the base order is stable before the saved order is applied.
    val channels = (channelsState as? ChannelsUiState.Loaded)?.channels
        ?.filter { it.groupTitle == selectedCategory }
        ?.sortedWith(ChannelNumberComparator(nullsLast(naturalOrder())))
        ?: emptyList()

    // Applies the saved order and the pinned keys to the channels of the category.
    val orderedChannels = applyGroupOrder(
        channels = channels,
        order = channelOrder,
        pinned = channelPinned,
        key = Channel::favoriteKey
    )
    // The keys are passed to the move callbacks, so a move works from the order the screen shows,
    // including pinned channels and channels missing from the saved order.
    val orderedKeys = orderedChannels.map(Channel::favoriteKey)

    ChannelOrderScreen(
        title = "Sender sortieren – ${selectedCategory ?: ""}",
        channels = orderedChannels,
        eigeneReihenfolge = channelOrder.isNotEmpty(),
        onMove = remember(currentLine, selectedCategory, viewModel, orderedKeys) {
            { key, up ->
                if (currentLine != null && selectedCategory != null) {
                    // A move with no line or category selected does nothing.
                    viewModel.moveChannel(
                        currentLine.id, selectedCategory, orderedKeys, key, up
                    )
                }
            }
        },
        onMoveToTop = remember(currentLine, selectedCategory, viewModel, orderedKeys) {
            { key ->
                if (currentLine != null && selectedCategory != null) {
                    viewModel.moveChannelToTop(
                        currentLine.id, selectedCategory, orderedKeys, key
                    )
                }
            }
        },
        onReset = remember(currentLine, selectedCategory, viewModel) {
            {
                // Reset does not depend on the displayed order, so its callback is not keyed on
                // orderedKeys.
                if (currentLine != null && selectedCategory != null) {
                    viewModel.resetChannelOrder(currentLine.id, selectedCategory)
                }
            }
        }
    )
}
