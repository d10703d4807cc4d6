/*
 * Checks that a category order stored through CategoryFilterRepository for a line and section
 * sorts names with applyCategoryOrder, and that clearing the order leaves an empty list behind.
 */
package de.mireria.iptvplayer.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryFilterRepositoryTest {
    private val repo = CategoryFilterRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun storedOrderSortsCategoriesUnknownLast() = runBlocking {
        repo.setCategoryOrder("l2", "live", listOf("Sport", "News"))
        val order = repo.categoryOrder("l2", "live").first()
        // Trace: the stored order is [Sport, News]. Those two come first in that order, and Kids
        // and Film, which are not in it, follow in their input order. The lambda picks each pair's
        // name as the sort key.
        val sorted = applyCategoryOrder(listOf("Kids" to 1, "News" to 2, "Film" to 3, "Sport" to 4), order) { it.first }
        assertEquals(listOf("Sport", "News", "Kids", "Film"), sorted.map { it.first })
        repo.clearCategoryOrder("l2", "live")
        // After clearing, the flow gives an empty list, not null.
        assertEquals(emptyList<String>(), repo.categoryOrder("l2", "live").first())
    }
}
