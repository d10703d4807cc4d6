package de.mireria.iptvplayer.ui.screens

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.freshStandIn
import de.mireria.iptvplayer.runUntil
import de.mireria.iptvplayer.texts
import de.mireria.iptvplayer.withoutUpdate
import de.mireria.iptvplayer.data.net.LineServerFetcher
import de.mireria.iptvplayer.data.repository.LineRepository
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

/** Recordings from MainActivity against the stand-in provider and recording service. */
@RunWith(RobolectricTestRunner::class)
class RecordingsScreenTest {
    private lateinit var standIn: StandIn
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val kette: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The line server's line is stored as the last used one before the start, so the app connects to it.
        override fun before() {
            standIn = freshStandIn().withoutUpdate()
            val lines = LineRepository(ApplicationProvider.getApplicationContext())
            runBlocking {
                lines.syncFromServer(LineServerFetcher.fetchLines())
                lines.setLastLineId(lines.lines.first().first().id)
            }
        }
        override fun after() = standIn.stop()
    }).around(rule)

    private fun sichtbar(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper and the screen's clock (its list is fetched every 3 s) until [text] shows. */
    private fun warte(text: String) = rule.runUntil { sichtbar(text) }

    private fun klick(text: String) {
        warte(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    /** From the start page through Einstellungen to Aufnahmen. */
    private fun zuDenAufnahmen() {
        klick("Einstellungen")
        klick("Aufnahmen")
    }

    /** Into the news group's guide, where the red key records the running programme of the first
     *  channel; back on the start page, returns the guide's report. */
    private fun aufnehmen(): String {
        klick("Live-TV")
        klick("DE | Nachrichten")
        warte("Tagesblick  ·  ")
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)) }
        warte("Aufnahme ")
        val meldung = rule.texts().first { it.startsWith("Aufnahme ") }
        repeat(2) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        return meldung
    }

    @Test fun serviceNichtErreichbarZeigtFehler() {
        val frei = ServerSocket(0).use { it.localPort }
        System.setProperty("iptv.recording.url", "http://127.0.0.1:$frei")
        assertTrue(aufnehmen().startsWith("Aufnahme fehlgeschlagen: "))
        zuDenAufnahmen()
        warte("Aufnahmen nicht abrufbar: ")
    }

    @Test fun stoppenVerschiebtZuBeendetUndDateiInDieBibliothek() {
        assertTrue(aufnehmen().startsWith("Aufnahme läuft bis"))
        zuDenAufnahmen()
        warte("Tagesblick")
        klick("OK stoppt")
        warte("Gestoppt nach")
        warte("Live · ")
        assertTrue(!sichtbar("OK stoppt"))
    }

}
