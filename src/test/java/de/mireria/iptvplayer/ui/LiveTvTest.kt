package de.mireria.iptvplayer.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.repository.LineRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

/** Live TV from MainActivity against the stand-in provider: groups, guide, favourites, pins, order. */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val standIn = StandIn.start().setProperties().apply {
        // No update notice over the screens under test.
        System.setProperty("iptv.update.url", "$baseUrl/kein-update")
    }
    private val lines = LineRepository(context)

    init {
        runBlocking {
            lines.lines.first().forEach { lines.removeLine(it.id) }
            lines.addLine("Wohnzimmer", standIn.baseUrl, "demo", "demo")
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopStandIn() = standIn.stop()

    private val lineId get() = runBlocking { lines.lines.first().first().id }
    private val nachrichten = "DE | Nachrichten"

    private fun warte(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun klick(text: String) {
        warte(text)
        rule.onAllNodesWithText(text)[0].performClick()
    }

    private fun oben(text: String) = rule.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    /** Start page of the line, then Live-TV: the provider's groups. */
    private fun live() {
        klick("Wohnzimmer")
        klick("Live-TV")
        warte(nachrichten)
    }

    @Test
    fun browseShowsTheGroupsAndHidesOne() {
        live()
        warte("Sport & Musik")
        rule.onNodeWithContentDescription("Kategorien filtern").performClick()
        // Checked groups are the visible ones: with only the news group checked, sport is hidden.
        klick(nachrichten)
        rule.onNodeWithContentDescription("Fertig").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Sport & Musik").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(nachrichten).assertExists()
    }

    @Test
    fun guideShowsTheRunningProgrammeFromTheXmltvGuide() {
        live()
        klick(nachrichten)
        // Tagesblick (first row, selected) has 30-minute slots of two programmes from xmltv.php.
        rule.waitUntil(20_000) {
            val laeuft = listOf("Nachrichten", "Wetter & Verkehr")[((System.currentTimeMillis() / 1_800_000) % 2).toInt()]
            rule.onAllNodes(hasText("Tagesblick  ·  ", substring = true) and hasText("  $laeuft", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
