/*
 * Each test launches MainActivity itself through ActivityScenario, under an empty Compose rule.
 * This lets it change the StandIn, its data or system properties before the app starts. start()
 * makes a fresh StandIn, runs the test's hook and only then launches the activity. stop() closes
 * the activity and then shuts the server down. The tests cover the update offer and its hand-off
 * to the installer, hiding an update for the installed version, feedback replies, line sync after
 * the server was unreachable, and sending a report.
 */
package de.mireria.iptvplayer

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.data.net.FeedbackApi
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.util.FeedbackIdentity
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/** Version and update, feedback replies and the line server, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class UpdateFeedbackLinesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val lines = LineRepository(app)
    /**
     * Both lateinit fields are set only in start(), so every test must call start() before stop()
     * runs.
     */
    private lateinit var standIn: StandIn
    private lateinit var scenario: ActivityScenario<MainActivity>

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The hook runs after freshStandIn but before the launch. Properties it sets and replies it
     * stores are therefore in place when the app starts.
     */
    private fun start(s: StandIn = StandIn.start(), vorStart: () -> Unit = {}) {
        standIn = freshStandIn(s)
        vorStart()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario.close()
        standIn.stop()
    }

    /**
     * Uses 30 s instead of the 60 s default.
     */
    private fun waitForText(text: String) = rule.waitForText(text, 30_000)

    /**
     * Waits for the text first, so the click does not fail on a screen that is still loading.
     */
    private fun click(text: String) {
        waitForText(text)
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun offersANewerVersionDownloadsItAndHandsItToTheInstaller() {
        // Permits package installs, so the app goes on to the install step instead of asking for
        // permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        start()
        waitForText("Version 3.72.0-solo liegt bereit. Installiert ist ${BuildConfig.VERSION_NAME}.")
        // The notice can come before the line server's line has connected; the connect then opens
        // the line's start page, over the settings had "Herunterladen" been tapped before.
        waitForText("gültig bis")
        // The flow is download, then install, then the label changes to the restart text once the
        // installer was started.
        rule.onNodeWithText("Herunterladen").performClick()
        waitForText("Jetzt installieren")
        rule.onNodeWithText("Jetzt installieren").performClick()
        waitForText("Installation erneut starten")
        // Once: the screen starts it when the file is ready, the resume observer does not again.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList().single()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        // The downloaded update.apk must match the APK the server holds, byte for byte.
        assertArrayEquals(
            File(standIn.dataDir, "apk/mobile-solo/IPTV-Player-3.72.0-solo.apk").readBytes(),
            File(app.cacheDir, "update.apk").readBytes(),
        )
    }

    @Test
    fun theInstalledVersionIsNotOffered() {
        // Copies the StandIn data to a temp dir, with no lines and one APK named after the
        // installed version. The server then offers nothing newer.
        val daten = Files.createTempDirectory("daten").toFile()
        File("stubs/data").copyRecursively(daten)
        File(daten, "lines.json").writeText("[]")
        File(daten, "apk/mobile-solo").listFiles()!!.forEach { it.delete() }
        File(daten, "apk/mobile-solo/IPTV-Player-${BuildConfig.VERSION_NAME}.apk").writeText("apk")
        start(StandIn.start(dataDir = daten))
        // With an empty lines file the app shows its no-line notice, and settings open from that
        // screen.
        waitForText("Noch keine Line hinterlegt")
        rule.onNodeWithContentDescription("Einstellungen").performClick()
        waitForText("Du hast bereits die neueste Version.")
        rule.onNodeWithText("Installierte Version: ${BuildConfig.VERSION_NAME}").assertExists()
        assertTrue(rule.onAllNodes(hasText("Update verfügbar")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aStoredReplyIsShownOnceAndThenMarkedSeen() {
        // The reply is stored under this device's id before launch, so the app finds it on its
        // first fetch.
        start { standIn.feedback.reply(FeedbackIdentity.geraetId(app), "Ist mit der nächsten Version behoben") }
        waitForText("Ist mit der nächsten Version behoben")
        rule.onNodeWithText("Okay").performClick()
        // Waits until the seen mark is stored; after that the server returns no open replies.
        rule.waitUntil(5_000) { FeedbackIdentity.gesehenBis(app) != null }
        assertEquals(emptyList<FeedbackApi.Antwort>(), runBlocking { FeedbackApi.antwortenHolen(app) })
    }

    @Test
    fun theSyncButtonStoresTheServersLinesAfterTheServerWasDown() {
        // Port 1 on localhost is unreachable, so both the line server and the update server fail
        // at start.
        start {
            System.setProperty("iptv.server.url", "http://127.0.0.1:1")
            System.setProperty("iptv.update.url", "http://127.0.0.1:1")
        }
        waitForText("Update-Server nicht erreichbar:")
        // Only the line server moves to the StandIn; the update URL stays unreachable.
        System.setProperty("iptv.server.url", standIn.baseUrl)
        rule.onNodeWithContentDescription("Lines vom Server holen").performClick()
        // The sync answers on the main looper, which waitUntil alone does not run here.
        repeat(100) { if (runBlocking { lines.lines.first() }.isEmpty()) Thread.sleep(100).also { rule.waitForIdle() } }
        assertEquals(listOf("Stand-in" to standIn.baseUrl), runBlocking { lines.lines.first() }.map { it.name to it.host })
    }

    @Test
    fun aTypedReportReachesTheFeedbackServer() {
        start { standIn.withoutUpdate() }
        click("Einstellungen")
        click("Player-Einstellungen")
        click("Problem melden")
        rule.onNode(hasSetTextAction() and hasText("Bericht an Bernd")).performTextInput("Bild friert ein")
        click("Bericht schicken")
        waitForText("Angekommen.")
        // The server must have received exactly one report, and its text field must equal the
        // typed words.
        assertEquals("Bild friert ein", standIn.feedback.reports.single()["text"]!!.jsonPrimitive.content)
    }
}
