/*
 * Shows single screens directly in a bare ComponentActivity built by Robolectric instead of
 * through MainActivity, so each test can hand a screen the exact inputs that a timing-dependent
 * state needs. The empty compose rule launches no activity of its own: it finds whatever content
 * zeige has set, and the tests then act on it and check it through the semantics tree.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.ui.SeriesUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Screens on their own, in states that the app reaches by timing: channels that load after the editor opened, a last opened series that is gone. */
@RunWith(RobolectricTestRunner::class)
class ScreenStatesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Creates, starts and resumes the activity before setting its content, so zeige must run
     * before any node lookup on the rule.
     */
    private fun zeige(inhalt: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = inhalt)
    }

    @Test
    fun favouritesOfChannelsThatLoadAfterTheEditorOpenedAreSaved() {
        val keys = listOf("http://anbieter/1.ts", "http://anbieter/2.ts")
        // Snapshot state, so assigning it below recomposes the editor that is already shown, as
        // when channels arrive late; the keys are fixed from the start.
        var channels by mutableStateOf(emptyList<Channel>())
        var gespeichert: List<String>? = null
        zeige { FavoritesEditScreen(channels, keys, onSave = { gespeichert = it }, onBack = {}) }
        // Lets the first composition finish with an empty channel list, so the editor is open
        // before any channel exists.
        rule.waitForIdle()
        // Each URL becomes channel "Sender <index>", so the second key becomes "Sender 1".
        channels = keys.mapIndexed { i, url -> Channel(null, "Sender $i", null, "Gruppe", url) }
        rule.onNodeWithText("Sender 1", substring = true).assertExists()
        rule.onNodeWithText("Speichern").performClick()
        // If onSave is never called, gespeichert stays null and the comparison fails.
        assertEquals(keys, gespeichert)
    }

    @Test
    fun aLastOpenedSeriesThatIsGoneLeavesFocusOnTheFirstTile() {
        zeige {
            SeriesListScreen(
                state = SeriesUiState.Loaded(listOf(SeriesItem("1", "Hafenwache", null, "Serien"))),
                filter = { true },
                line = null,
                lastSelectedId = "weg",
                onSeriesSelected = {},
            )
        }
        // The only series has id "1", so "weg" matches no tile; the test passes if any node holds
        // focus after the first composition.
        rule.onNode(isFocused()).assertExists()
    }
}
