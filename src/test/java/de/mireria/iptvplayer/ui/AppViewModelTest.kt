/*
 * Calls AppViewModel actions and checks each one by reading the matching repository directly. The
 * actions run on viewModelScope, and Robolectric only runs the main looper when told to, so
 * eventually idles it and reads again until the value matches or 5 s have passed. Keys start with
 * "vm" or "vm-" to keep these entries apart from other tests' entries in the stores, which last
 * for the whole test run.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.data.net.IncomingLine
import de.mireria.iptvplayer.data.repository.CategoryFilterRepository
import de.mireria.iptvplayer.data.repository.ChannelOrderRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.PinnedChannelsRepository
import de.mireria.iptvplayer.data.repository.WatchHistoryRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ViewModel's jobs, each checked through what the real repository then holds. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One ViewModel per test instance, sharing the application's stores.
     */
    private val vm = AppViewModel(app)

    /** Runs the main looper (viewModelScope) until [read] gives [expected], or fails after 5 s. */
    private fun <T> eventually(expected: T, read: suspend () -> T) {
        val ende = System.currentTimeMillis() + 5000
        // Holds the last value read, so the final assertEquals reports what was really there when
        // it fails.
        var actual: T
        do {
            // Runs the tasks queued on the main looper, including coroutines launched by the
            // ViewModel. Without this step, the writes would never run.
            shadowOf(Looper.getMainLooper()).idle()
            actual = runBlocking { read() }
        } while (actual != expected && System.currentTimeMillis() < ende)
        assertEquals(expected, actual)
    }

    @Test
    fun addAndRemoveLines() {
        val repo = LineRepository(app)
        // Only names with the "vm-" prefix count, in stored order, so lines from other tests do
        // not change the list.
        val names = suspend { repo.lines.first().map { it.name }.filter { it.startsWith("vm-") } }
        vm.addLine("vm-a", "http://h", "u", "p")
        eventually(listOf("vm-a"), names)
        // Both lines are added after vm-a, in list order.
        vm.addLines(listOf(IncomingLine("vm-b", "http://h", "u", "p"), IncomingLine("vm-c", "http://h", "u", "p")))
        eventually(listOf("vm-a", "vm-b", "vm-c"), names)
        // The repository creates the ids, so the id is found through the name.
        vm.removeLine(runBlocking { repo.lines.first().first { it.name == "vm-b" }.id })
        eventually(listOf("vm-a", "vm-c"), names)
    }

    @Test
    fun extraFavouriteToggledIntoItsList() {
        vm.toggleExtraFavorite("vm", "arte", 1)
        // Three extra lists are expected; toggling with index 1 puts arte into the second one and
        // leaves the other two empty.
        eventually(listOf(emptyList(), listOf("arte"), emptyList())) { vm.allExtraFavoritesFor("vm").first() }
    }

    @Test
    fun channelOrderMovedUpDownAndToTopClearsPins() {
        val order = ChannelOrderRepository(app)
        val pins = PinnedChannelsRepository(app)
        // A pin is set first so the test can see that moving a channel clears it.
        vm.togglePinnedChannel("vm", "News", "c")
        eventually(listOf("c")) { pins.pinned("vm", "News").first() }
        // Trace: b moves up from index 1 to 0, giving [b, a, c].
        vm.moveChannel("vm", "News", listOf("a", "b", "c"), "b", up = true)
        eventually(listOf("b", "a", "c")) { order.order("vm", "News").first() }
        // The move has cleared the group's pins.
        eventually(emptyList()) { pins.pinned("vm", "News").first() }
        // b moves down from index 0 to 1, giving [a, b, c] again.
        vm.moveChannel("vm", "News", listOf("b", "a", "c"), "b", up = false)
        eventually(listOf("a", "b", "c")) { order.order("vm", "News").first() }
        // c is already last. The result is only checked after the move to the top that follows, so
        // only the final order [c, a, b] counts.
        vm.moveChannel("vm", "News", listOf("a", "b", "c"), "c", up = false)
        vm.moveChannelToTop("vm", "News", listOf("a", "b", "c"), "c")
        eventually(listOf("c", "a", "b")) { order.order("vm", "News").first() }
        vm.resetChannelOrder("vm", "News")
        // After a reset, the stored order is an empty list.
        eventually(emptyList()) { order.order("vm", "News").first() }
    }

    @Test
    fun watchHistoryRecordedRemovedAndCleared() {
        val repo = WatchHistoryRepository(app)
        val ids = suspend { repo.history("vod").first().map { it.id } }
        // The store lives for the whole run: films played by other tests are in it.
        runBlocking { repo.clear("vod") }
        // Each recording puts the id first, so the newest is at the front.
        vm.recordWatched("vod", "1")
        eventually(listOf("1"), ids)
        vm.recordWatched("vod", "2")
        eventually(listOf("2", "1"), ids)
        // Recording 1 again moves it to the front without a duplicate: [2, 1] becomes [1, 2].
        vm.recordWatched("vod", "1")
        eventually(listOf("1", "2"), ids)
        vm.removeFromHistory("vod", "2")
        eventually(listOf("1"), ids)
        vm.clearHistory("vod")
        eventually(emptyList(), ids)
    }

    @Test
    fun categoryFilterToggledSetPreselectedAndCleared() {
        val repo = CategoryFilterRepository(app)
        val selected = suspend { repo.selectedCategories("vm", "vod").first() }
        vm.toggleCategoryFilter("vm", "vod", "Action")
        // A toggle adds the category to the empty selection.
        eventually(setOf("Action"), selected)
        vm.setCategoryFilter("vm", "vod", setOf("Drama", "Kids"))
        // Setting replaces the whole selection.
        eventually(setOf("Drama", "Kids"), selected)
        vm.preselectGermanCategories("vm", "vod", listOf("DE | Filme", "EN | Movies", "Deutschland Doku"))
        // Of the three names, the two German ones are selected. EN | Movies and the earlier Drama
        // and Kids are left out, so the call replaces the set.
        eventually(setOf("DE | Filme", "Deutschland Doku"), selected)
        vm.clearCategoryFilter("vm", "vod")
        eventually(emptySet(), selected)
    }
}
