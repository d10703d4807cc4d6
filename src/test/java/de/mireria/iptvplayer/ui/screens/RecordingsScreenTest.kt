package de.mireria.iptvplayer.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.freshStandIn
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.net.LineServerFetcher
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.ui.navigation.startRecordingAndReport
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/** Recordings from MainActivity against the stand-in provider and recording service. */
@RunWith(RobolectricTestRunner::class)
class RecordingsScreenTest {
    private lateinit var standIn: StandIn
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val kette: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The line server's line is stored as the last used one before the start, so the app connects to it.
        override fun before() {
            standIn = freshStandIn()
            val lines = LineRepository(ApplicationProvider.getApplicationContext())
            runBlocking {
                lines.syncFromServer(LineServerFetcher.fetchLines())
                lines.setLastLineId(lines.lines.first().first().id)
            }
        }
        override fun after() = standIn.stop()
    }).around(rule)

    private fun sichtbar(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper (giving the network threads real time) until [text] shows. */
    private fun warte(text: String) {
        val ende = System.currentTimeMillis() + 60_000
        while (!sichtbar(text)) {
            assertTrue("$text nicht sichtbar", System.currentTimeMillis() < ende)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun klick(text: String) {
        warte(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    /** Past the update notice, from the line's start page through Einstellungen to Aufnahmen. */
    private fun zuDenAufnahmen() {
        klick("Später")
        klick("Einstellungen")
        klick("Aufnahmen")
    }

    /** Starts a recording of the running programme as the guide's red key does; returns the report. */
    private fun aufnehmen(): String {
        val kanal = Channel("tagesblick.de", "Tagesblick", null, "DE | Nachrichten", "${standIn.baseUrl}/live/demo/demo/101.ts")
        val jetzt = System.currentTimeMillis()
        var meldung = ""
        runBlocking { startRecordingAndReport({ meldung = it }, kanal, EpgProgram("tagesblick.de", "Nachrichten", start = jetzt, stop = jetzt + 1_800_000)) }
        return meldung
    }

    @Test fun aufnahmeErscheintAlsAktiv() {
        assertTrue(aufnehmen().startsWith("Aufnahme läuft bis"))
        zuDenAufnahmen()
        warte("Tagesblick")
        warte("OK stoppt")
    }

    @Test fun stoppenVerschiebtZuBeendetUndDateiInDieBibliothek() {
        aufnehmen()
        zuDenAufnahmen()
        klick("OK stoppt")
        warte("Gestoppt nach")
        warte("Live · ")
        assertTrue(!sichtbar("OK stoppt"))
    }

}
