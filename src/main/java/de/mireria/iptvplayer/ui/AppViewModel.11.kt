/*
 * Holds the UI actions for reordering channels and categories, pinning channels and filtering
 * categories, each keyed by a line id plus a group or media type. The init block builds four
 * repositories from DAOs of one database obtained from DatabaseProvider. Reads come back as Flows
 * straight from the repositories, and every write runs in viewModelScope, so pending writes are
 * cancelled when the view model is cleared. Channel order changes are saved locally and also
 * pushed through a separate job, and channelOrderPush keeps only the latest push per line and
 * group alive.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.repository.CategoryFilterRepository
import de.mireria.iptvplayer.data.repository.ChannelOrderRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.PinnedChannelsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: LineRepository
    private val categoryFilterRepository: CategoryFilterRepository
    private val pinnedChannelsRepository: PinnedChannelsRepository
    private val channelOrderRepository: ChannelOrderRepository

    init {
        // All four repositories share this one database handle, so their DAOs work on the same
        // stored data.
        val database = DatabaseProvider.getInstance(application)
        repository = LineRepository(
            database.lineDao(),
            database.liveCategoryCacheDao(),
            database.liveChannelCacheDao(),
            database.vodCategoryCacheDao(),
            database.vodHeaderCacheDao(),
            database.seriesCategoryCacheDao(),
            database.seriesCacheDao(),
            database.categoryDisplayOrderDao(),
        )
        categoryFilterRepository = CategoryFilterRepository(
            database.liveCategoryFilterDao(),
            database.vodCategoryFilterDao(),
            database.seriesCategoryFilterDao(),
            database.categoryDisplayOrderDao(),
        )
        pinnedChannelsRepository = PinnedChannelsRepository(database.pinnedChannelDao())
        channelOrderRepository = ChannelOrderRepository(database.channelOrderDao())
    }

    /**
     * Holds the latest push job per line and group; entries are replaced but never removed, and
     * cancelling a job that has already finished has no effect.
     */
    private val channelOrderPush: MutableMap<String, Job> = mutableMapOf()

    /** Emits the manually set relative channel order for one group. */
    fun channelOrderFor(lineId: String, group: String): Flow<List<String>> =
        channelOrderRepository.order(lineId, group)

    /**
     * Swaps the channel with its neighbour in [visibleOrder] and persists the result. [visibleOrder]
     * is the current on-screen list, so the move starts from what the user actually sees.
     */
    fun moveChannel(
        lineId: String,
        group: String,
        visibleOrder: List<String>,
        channelKey: String,
        up: Boolean,
    ) {
        // If the key is not in the list, or the move would go past either end, the method returns
        // without writing or pushing anything.
        val index = visibleOrder.indexOf(channelKey)
        if (index < 0) return
        val target = if (up) index - 1 else index + 1
        if (target !in visibleOrder.indices) return
        // Swaps the two neighbours in a copy, so moving b up in [a, b, c] gives index 1, target 0
        // and the order [b, a, c].
        val reordered = visibleOrder.toMutableList()
        reordered[index] = reordered[target]
        reordered[target] = channelKey
        // The local write and the push below run as separate coroutines, so neither waits for the
        // other.
        viewModelScope.launch {
            channelOrderRepository.set(lineId, group, reordered)
            // Setting a manual order clears the pins of the group.
            pinnedChannelsRepository.clear(lineId, group)
        }
        pushChannelOrder(lineId, group, reordered)
    }

    /** Moves the channel to the very top of [visibleOrder] and persists the result. */
    fun moveChannelToTop(lineId: String, group: String, visibleOrder: List<String>, channelKey: String) {
        if (channelKey !in visibleOrder) return
        // List minus removes only the first match, so moving c to the top of [a, b, c] gives [c,
        // a, b].
        val reordered = listOf(channelKey) + (visibleOrder - channelKey)
        viewModelScope.launch {
            channelOrderRepository.set(lineId, group, reordered)
            pinnedChannelsRepository.clear(lineId, group)
        }
        pushChannelOrder(lineId, group, reordered)
    }

    /** Removes the whole manual channel order for a group. */
    fun resetChannelOrder(lineId: String, group: String) {
        viewModelScope.launch {
            // An empty list stands for no manual order, and pins are left untouched here, unlike
            // in the two move methods.
            channelOrderRepository.set(lineId, group, emptyList())
        }
        pushChannelOrder(lineId, group, emptyList())
    }

    /** Pushes a channel order, cancelling any push still pending for the same line and group. */
    private fun pushChannelOrder(lineId: String, group: String, order: List<String>) {
        // The newline keeps different line and group pairs from producing the same key, as long as
        // neither value contains a newline itself.
        val pushKey = "$lineId\n$group"
        // Cancelling the earlier job means that during rapid moves only the newest order is
        // pushed, if the earlier push has not finished yet.
        channelOrderPush[pushKey]?.cancel()
        channelOrderPush[pushKey] = viewModelScope.launch {
            pushChannelOrderRemote(lineId, group, order)
        }
    }

    /** Pins or unpins a channel. */
    fun togglePinnedChannel(lineId: String, group: String, channelKey: String) {
        // Only the key is passed, and the repository's toggle decides whether the channel ends up
        // pinned or unpinned.
        viewModelScope.launch { pinnedChannelsRepository.toggle(lineId, group, channelKey) }
    }

    /** The set of selected category names for one line and media type. */
    fun categoryFilterFor(lineId: String, mediaType: String): Flow<Set<String>> =
        categoryFilterRepository.selectedCategories(lineId, mediaType)

    /** Toggles the filter of a category for the given line and media type. */
    fun toggleCategoryFilter(lineId: String, mediaType: String, category: String) {
        viewModelScope.launch {
            categoryFilterRepository.toggle(lineId, mediaType, category)
        }
    }

    /** Emits the manually set relative category order for one line and media type. */
    fun categoryOrderFor(lineId: String, mediaType: String): Flow<List<String>> =
        categoryFilterRepository.categoryOrder(lineId, mediaType)

    /**
     * Swaps the category with its neighbour in [visibleOrder] and persists the result.
     * [visibleOrder] is the current on-screen list, so the move starts from what the user sees.
     */
    fun moveCategory(
        lineId: String,
        mediaType: String,
        visibleOrder: List<String>,
        category: String,
        up: Boolean,
    ) {
        val index = visibleOrder.indexOf(category)
        if (index < 0) return
        val target = if (up) index - 1 else index + 1
        if (target !in visibleOrder.indices) return
        // This is the same neighbour swap as in moveChannel, but a category move clears no pins
        // and starts no push; it only saves the order locally.
        val reordered = visibleOrder.toMutableList()
        reordered[index] = reordered[target]
        reordered[target] = category
        viewModelScope.launch {
            categoryFilterRepository.setCategoryOrder(lineId, mediaType, reordered)
        }
    }

    /** Clears the manual category order. */
    fun resetCategoryOrder(lineId: String, mediaType: String) {
        // Unlike resetChannelOrder, this calls a dedicated clear instead of saving an empty list.
        viewModelScope.launch {
            categoryFilterRepository.clearCategoryOrder(lineId, mediaType)
        }
    }
}
