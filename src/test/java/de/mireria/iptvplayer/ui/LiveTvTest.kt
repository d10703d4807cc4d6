package de.mireria.iptvplayer.ui

import android.view.KeyEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.repository.CategoryFilterRepository
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.PinnedChannelsRepository
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MpegAudioDecoder
import de.mireria.iptvplayer.freshStandIn
import de.mireria.iptvplayer.player
import de.mireria.iptvplayer.pressKeys
import de.mireria.iptvplayer.runUntil
import de.mireria.iptvplayer.texts
import de.mireria.iptvplayer.waitForText
import de.mireria.iptvplayer.withoutUpdate

/** Live TV from MainActivity against the stand-in provider: groups, guide, favourites, pins, order. */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val standIn = freshStandIn().withoutUpdate()
    private val lines = LineRepository(context)

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopStandIn() = standIn.stop()

    private val lineId get() = runBlocking { lines.lines.first().first().id }
    private val nachrichten = "DE | Nachrichten"

    private fun warte(text: String) = rule.waitForText(text)

    /** Waits, letting the app's main thread run, until [bedingung] holds. */
    private fun bis(bedingung: suspend () -> Boolean) = try {
        rule.waitUntil(30_000) { rule.waitForIdle(); runBlocking { bedingung() } }
    } catch (e: Throwable) {
        println("Texts on screen: " + rule.texts()); throw e
    }

    private fun klick(text: String) {
        warte(text)
        rule.onAllNodesWithText(text)[0].performClick()
    }

    private fun oben(text: String) = rule.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    /** The line server's line connects on its own; its start page, then Live-TV: the provider's groups. */
    private fun live() {
        warte("gültig bis")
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

    @Test
    fun aChannelWithoutXmltvDataGetsItsShortEpg() {
        // The app's own test marker makes the XMLTV fetch fail, so the guide loads per channel.
        File(context.filesDir, "epg_einzeln_test").writeText("")
        try {
            live()
            klick(nachrichten)
            warte("Aus der Region")
        } finally {
            File(context.filesDir, "epg_einzeln_test").delete()
        }
    }

    private val player get() = rule.activity.player
    private fun spielt(pfad: String) = player?.playbackState == Player.STATE_READY &&
        player?.currentMediaItem?.localConfiguration?.uri.toString().endsWith(pfad)

    /** Tagesblick, tapped in the news group's guide, plays. */
    private fun tagesblick() {
        MpegAudioDecoder.install()
        live()
        klick(nachrichten)
        warte("Tagesblick  ·  ")
        rule.onAllNodes(hasText("Tagesblick  ·  ", substring = true))[0].performClick()
        bis { spielt("/101.ts") }
    }

    @Test
    fun aChannelTappedInTheGuidePlaysTheStandInsStreamAndZapsOn() {
        tagesblick()
        rule.pressKeys(KeyEvent.KEYCODE_CHANNEL_UP)
        bis { !spielt("/101.ts") && player?.playbackState == Player.STATE_READY }
    }

    @Test
    fun theAudioDelayStepsFromTheStoredSettingAndIsStored() {
        val einstellungen = UiSettingsRepository(context)
        runBlocking { einstellungen.setTonVersatzMs(100) }
        tagesblick()
        // Quick menu, three to the left (round past "Beenden" and "Lautstärke"): "Tonversatz", one step up.
        rule.pressKeys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT)
        warte("Tonversatz 125 ms")
        bis { einstellungen.tonVersatzMs.first() == 125 }
    }

    @Test
    fun catchUpOfAPastProgrammeAsksTheProvidersTimeshiftAddress() {
        tagesblick()
        // Quick menu, "Programm", then the finished programme above the running one (30-minute slots).
        rule.pressKeys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        bis { player?.currentMediaItem?.localConfiguration?.uri.toString().let { "/timeshift/demo/demo/30/" in it && it.endsWith("/101.ts") } }
    }

    @Test
    fun aRefusedStreamIsTriedTwiceMoreThenShowsTheErrorAndOkTriesAgain() {
        live()
        klick("Sport & Musik")
        klick("Bergfunk")
        // The band shows each automatic retry, then the error.
        val gesehen = mutableSetOf<String>()
        rule.runUntil { rule.texts().onEach { gesehen += it.substringBefore(" · ") }.any { it.startsWith("Wiedergabe fehlgeschlagen") } }
        assertEquals(listOf("Neuer Versuch 1 von 2", "Neuer Versuch 2 von 2"), gesehen.filter { it.startsWith("Neuer Versuch") })
        // OK tries again, and that try fails anew.
        val fehler = player?.playerError
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.runUntil { player?.playerError.let { it != null && it !== fehler } }
    }

    @Test
    fun favouriteAndPinTogglesPersist() {
        live()
        klick(nachrichten)
        warte("Tagesblick")
        rule.onNodeWithContentDescription("Als Favorit merken").performClick()
        rule.onNodeWithContentDescription("Oben anheften").performClick()
        val key = "${standIn.baseUrl}/live/demo/demo/101.ts"
        bis { key in FavoritesRepository(context).favoritesFor(lineId).first() }
        bis { key in PinnedChannelsRepository(context).pinned(lineId, nachrichten).first() }
    }

    @Test
    fun movingAChannelUpAndAGroupDownChangesTheShownOrder() {
        live()
        klick(nachrichten)
        warte("Rundschau 24")
        rule.onNodeWithContentDescription("Optionen").performClick()
        klick("Gruppe sortieren")
        warte("Sender sortieren")
        // OK lifts the focused first channel, each Down moves it a step (the focus going along), OK drops it.
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN)
        bis { oben("Rundschau 24") < oben("Tagesblick") }
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_DOWN)
        bis { oben("Regional Aktuell") < oben("Tagesblick") }
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_CENTER)
        klick("Tagesblick")
        // The arrow is merged into its row's node: tapped on its own node, not the row's centre.
        rule.onNodeWithText("▲", useUnmergedTree = true).performClick()
        bis { oben("Tagesblick") < oben("Regional Aktuell") }

        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        klick("Einstellungen")
        klick("Gruppen sortieren")
        warte("Gruppen - Live-TV")
        assertTrue(oben(nachrichten) < oben("Sport & Musik"))
        rule.onAllNodesWithText("↓", useUnmergedTree = true)[0].performClick()
        bis { oben("Sport & Musik") < oben(nachrichten) }
        assertEquals(listOf("Sport & Musik", nachrichten), runBlocking {
            CategoryFilterRepository(context).categoryOrder(lineId, "live").first().take(2)
        })
    }
}
