package de.mireria.iptvplayer.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.util.PlayPauseKeyEvents
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A failing stream and the resume point of PlayerScreen, driven by remote-control keys against a small
 * provider on this machine (LiveTvTest plays, zaps, catches up and sets the audio delay from MainActivity).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val anfragen = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var adresse: String
    private val line by lazy { Line("l1", "Test", adresse, "u", "p") }
    private val host by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    private val activity get() = host.get()

    /** 100 s of a quiet tone, 8 kHz 8-bit mono WAV. */
    private val film: ByteArray = run {
        val n = 800_000
        val kopf = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(n).array()
        kopf + ByteArray(n) { (128 + 20 * Math.sin(it / 4.0)).toInt().toByte() }
    }

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val pfad = ex.requestURI.path
            anfragen += pfad
            if (pfad.startsWith("/movie/")) {
                ex.sendResponseHeaders(200, film.size.toLong())
                ex.responseBody.use { it.write(film) }
            } else if (pfad.startsWith("/fail/")) {
                // A busy provider answers with a text page instead of a stream.
                val text = "Anbieter belegt".toByteArray()
                ex.sendResponseHeaders(200, text.size.toLong())
                ex.responseBody.use { it.write(text) }
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        server.start()
        adresse = "http://127.0.0.1:${server.address.port}"
    }

    /** Ends the screen (its player is released) before the server, so no player outlives the test. */
    @After fun stop() {
        host.pause().stop().destroy()
        server.stop(0)
    }

    private fun kanal(id: Int, pfad: String = "live") = Channel(
        tvgId = "k$id", name = "Sender $id", logoUrl = null, groupTitle = "G",
        streamUrl = "$adresse/$pfad/u/p/$id.ts", streamId = "$id",
    )

    /** Runs the main looper in small steps (giving the player's threads real time) until [bedingung]. */
    private fun warte(bedingung: () -> Boolean) {
        val ende = System.currentTimeMillis() + 20_000
        while (!bedingung()) {
            assertTrue("timed out; requests: $anfragen", System.currentTimeMillis() < ende)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    private fun taste(vararg keys: Any) = keys.forEach {
        rule.onRoot().performKeyInput { pressKey(it as Key) }
        rule.waitForIdle()
    }

    private fun sichtbar(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun zeige(
        channels: List<Channel>,
        isLive: Boolean = true,
        vm: AppViewModel? = null,
        gezeigt: () -> Boolean = { true },
    ) = activity.setContent {
        if (gezeigt()) PlayerScreen(
            channels = channels, initialIndex = 0, epgByChannel = emptyMap(), beschreibungen = null,
            favoriteIds = emptyList(), activeExtraFavorites = emptyList(), activeExtraLists = emptyList(),
            activeExtraIndices = emptyList(), isLive = isLive, line = line, catchUpProgram = null, fastZap = false,
            savedVolumePercent = 100, onSaveVolume = {}, roomName = "", roomCode = "", onJoinRoom = {},
            onSaveResume = { u, p, d -> vm?.saveResume(u, p, d) }, seriesId = null,
            seriesLiveEpisodes = { emptyList() }, onSaveIntroSkip = { _, _ -> }, onClearIntroSkip = {},
            seriesIntroSkipEnabled = { false }, onSaveIntroFingerprint = { _, _, _ -> },
            introErkennungEnabled = false, tonVersatzMs = 0, onSaveTonVersatz = {},
            playerContentKeys = channels.map { "vod_${it.streamId}" }, onMarkWatched = {}, onToggleFavorite = {},
            onToggleExtraFavorite = { _, _ -> }, onBack = {}, onChannelClick = {},
            // In the app the effect that asks goes on on the main thread; the test's recomposer would go
            // on where the DataStore answered, off the player's thread.
            loadResume = { u -> vm?.let { withContext(Dispatchers.Main) { it.loadResume(u) } } }, loadIntroSkip = { null }, loadIntroFingerprint = { null },
        )
    }

    @Test fun failingStreamShowsTheErrorAndRetries() {
        zeige(listOf(kanal(3, pfad = "fail")))
        warte { sichtbar("Wiedergabe fehlgeschlagen") }
        // One start and two automatic retries, then the error stays until OK.
        val bisher = anfragen.size
        assertEquals(3, bisher)
        taste(Key.DirectionCenter)
        warte { anfragen.size > bisher }
    }

    @Test fun resumePointIsSavedOnLeavingAFilmAndOfferedAgain() {
        val vm = AppViewModel(app)
        var gezeigt by mutableStateOf(true)
        zeige(listOf(kanal(5, pfad = "movie")), isLive = false, vm = vm, gezeigt = { gezeigt })
        // Paused with the play/pause key, as the film would otherwise run to its end here at once.
        warte { "/movie/u/p/5.ts" in anfragen }
        PlayPauseKeyEvents.emit()
        warte { sichtbar("▶") }
        taste(Key.DirectionRight, Key.DirectionRight)
        gezeigt = false
        val weg = System.currentTimeMillis() + 2_000
        warte { System.currentTimeMillis() > weg }
        gezeigt = true
        warte { sichtbar("Fortsetzen?") }
        assertTrue(sichtbar("Weiterschauen bei 1:0"))
        rule.onNodeWithText("Fortsetzen").performClick()
    }
}
