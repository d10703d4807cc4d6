/*
 * Checks that syncFromServer merges server lines into the stored ones: a stored line with the same
 * id takes the server's fields and keeps its place, and a new line is added after it.
 */
package de.mireria.iptvplayer.data.repository

import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.data.model.Line
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LineRepositoryTest {
    private val repo = LineRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun serverLinesMergeIntoTheStoredOnes() = runBlocking {
        // Removes every stored line first, so single() and the expected id list do not depend on
        // lines left by other tests.
        repo.lines.first().forEach { repo.removeLine(it.id) }
        repo.addLine("B", "http://b", "u", "p")
        val b = repo.lines.first().single()
        // The copy of b keeps b's id and only changes the password, while s1 is an id the store
        // has not seen yet.
        repo.syncFromServer(listOf(Line("s1", "Server", "http://s", "x", "y"), b.copy(password = "neu")))
        val merged = repo.lines.first()
        // The stored line stays first and the server-only line follows it.
        assertEquals(listOf(b.id, "s1"), merged.map { it.id })
        assertEquals("neu", merged[0].password)
    }
}
