package de.mireria.iptvplayer.ui

import android.view.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.data.download.DownloadQueue
import de.mireria.iptvplayer.data.net.LineServerFetcher
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.freshStandIn
import de.mireria.iptvplayer.mainActivityRule
import de.mireria.iptvplayer.player
import de.mireria.iptvplayer.pressKeys
import de.mireria.iptvplayer.runUntil
import de.mireria.iptvplayer.waitForText
import de.mireria.iptvplayer.withoutUpdate
import de.mireria.iptvplayer.texts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Films and series from MainActivity against the stand-in provider and recording service. */
@RunWith(RobolectricTestRunner::class)
class VodSeriesTest {
    private val standIn = freshStandIn().withoutUpdate()
    private val lines = LineRepository(ApplicationProvider.getApplicationContext())
    private val favorites = FavoritesRepository(ApplicationProvider.getApplicationContext())
    private lateinit var lineId: String

    init {
        // The line server's line is the last used one, so the app connects to it at the start.
        runBlocking {
            lines.syncFromServer(LineServerFetcher.fetchLines())
            lineId = lines.lines.first().first().id
            lines.setLastLineId(lineId)
            // The store lives for the whole run: no episode is a favourite from an earlier test.
            favorites.setOrder(lineId, emptyList(), "episode")
        }
    }

    @get:Rule
    val rule = mainActivityRule()

    @After
    fun stopStandIn() = standIn.stop()

    private fun warte(text: String) = rule.waitForText(text)

    private fun klick(text: String) {
        warte(text)
        rule.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * Where the film's tile stands in reading order (row, then column). The focused tile is drawn
     * enlarged about its centre, so its centre, not its edge, tells its place.
     */
    private fun stelle(film: String) = rule.onAllNodesWithText(film)[0].fetchSemanticsNode().boundsInRoot
        .center.let { it.y * 10_000 + it.x }

    /** From the start page through Filme to the films of "DE | Spielfilme". */
    private fun filme() {
        klick("Filme")
        klick("DE | Spielfilme")
        warte("Nachtzug nach Triest")
    }

    /** From the start page through Serien to the detail of "Hafenwache". */
    private fun serie() {
        klick("Serien")
        klick("DE | Serien")
        klick("Hafenwache")
        warte("E1 · Ankunft")
    }

    @Test
    fun filmDetailShowsThePlot() {
        filme()
        klick("Nachtzug nach Triest")
        warte("Auf der Fahrt nach Süden verschwindet ein Fahrgast.")
        warte("Krimi · 2021")
    }

    @Test
    fun filmsOfACategorySortByNameAndByDate() {
        filme()
        rule.onAllNodesWithText("Das Meer der Wale").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        klick("A–Z")
        rule.waitUntil(30_000) { stelle("Der lange Sommer") < stelle("Nachtzug nach Triest") }
        klick("Neueste")
        rule.waitUntil(30_000) { stelle("Nachtzug nach Triest") < stelle("Der lange Sommer") }
    }

    @Test
    fun aWatchedFilmIsMarked() {
        val gesehen = WatchedRepository.movieKey("502")
        runBlocking { WatchedRepository(ApplicationProvider.getApplicationContext()).mark(gesehen) }
        filme()
        rule.onNode(hasText("Nachtzug nach Triest") and hasContentDescription("Gesehen")).assertExists()
        rule.onNode(hasText("Der lange Sommer") and hasContentDescription("Gesehen")).assertDoesNotExist()
        runBlocking { WatchedRepository(ApplicationProvider.getApplicationContext()).unmark(gesehen) }
    }

    @Test
    fun aFilmLeftPartWayIsOfferedAgainFromThatPoint() {
        filme()
        klick("Der lange Sommer")
        klick("Abspielen")
        // Paused at once (the film, 100 s, would otherwise play to its end here), then a minute on.
        rule.runUntil { rule.activity.player?.currentMediaItem != null }
        rule.pressKeys(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        rule.runUntil { rule.activity.player?.playWhenReady == false }
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        rule.runUntil { (rule.activity.player?.currentPosition ?: 0) >= 60_000 }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.runUntil { rule.activity.player == null }
        klick("Der lange Sommer")
        klick("Abspielen")
        rule.runUntil { rule.texts().any { it.startsWith("Weiterschauen bei 1:0") } }
        klick("Fortsetzen")
        rule.runUntil { (rule.activity.player?.currentPosition ?: 0) >= 60_000 }
    }

    @Test
    fun downloadStartsOnTheRecordingServiceAndTheQueueSeesItFinish() {
        filme()
        klick("Der lange Sommer")
        klick("Herunterladen")
        warte("Zur Downloadliste hinzugefügt")
        rule.waitUntil(60_000) {
            runBlocking { RecordingApi.listFinished() }.any { it.channelName == "Der lange Sommer" && it.outcome == "completed" }
        }
        rule.waitUntil(30_000) { DownloadQueue.entries.value.isEmpty() }
    }

    @Test
    fun seriesDetailListsTheSeasonsAndEpisodes() {
        serie()
        warte("E2 · Nebel")
        warte("Eine Wache im Hamburger Hafen und ihre Fälle.")
        klick("Staffel 2")
        warte("E1 · Sturmflut")
        rule.onNode(hasText("Ankunft", substring = true)).assertDoesNotExist()
    }

    @Test
    fun anEpisodeFavoritePersists() {
        serie()
        rule.onAllNodes(hasContentDescription("Favorit speichern"))[0].performClick()
        // The click's coroutine runs on the app's main thread: each look lets it run first.
        rule.waitUntil(30_000) {
            rule.waitForIdle()
            runBlocking { favorites.favoritesFor(lineId, "episode").first() } == listOf("801_S1E1")
        }
        // The screen shows it once the stored list has come back to it.
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Favorit entfernen")).fetchSemanticsNodes().isNotEmpty() }
    }
}
