/*
 * Launches MainActivity under Robolectric in a 960×540 dp window against a StandIn that offers no
 * update, then drives the screens through semantics nodes, found by text, label or content
 * description. The StandIn is built in a field initializer, which runs before the rule starts the
 * activity, so its system properties are already set at launch. Results are checked on screen
 * through waitForText, and what reached storage is read back through a separate LineRepository.
 */
package de.mireria.iptvplayer

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.data.repository.LineRepository
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: MainActivity as the program joins it, against the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class StartTest {
    // No update on offer here (UpdateFeedbackLinesTest tests the notice).
    private val standIn = freshStandIn().withoutUpdate()
    /**
     * This repository works on the same app DataStore, so it sees the lines the app saves.
     */
    private val lines = LineRepository(ApplicationProvider.getApplicationContext())

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Stops the server after every test, whether the test passed or failed.
     */
    @After
    fun stopStandIn() = standIn.stop()

    private fun waitForText(text: String) = rule.waitForText(text)

    /**
     * Opens the add dialog, finds each input by its label text, fills it, and then starts the
     * login check. The server URL is always the StandIn's own address.
     */
    private fun fillLine(name: String, user: String, password: String) {
        rule.onNodeWithContentDescription("Line hinzufügen").performClick()
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput(name)
        rule.onNode(hasSetTextAction() and hasText("Server-URL")).performTextInput(standIn.baseUrl)
        rule.onNode(hasSetTextAction() and hasText("Benutzername")).performTextInput(user)
        rule.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput(password)
        rule.onNodeWithText("Login testen").performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The app starts on the lines, takes the device's line from the line server and connects to it. */
    private fun startPage() {
        // Waits up to 60 s, the default in waitForText, because connecting to the line goes over
        // the network first.
        waitForText("Stand-in · gültig bis")
        rule.onNodeWithText("Live-TV").assertExists()
    }

    /**
     * Needs the start page first, because the settings entry only appears there.
     */
    private fun openLines() {
        startPage()
        rule.onNodeWithText("Einstellungen").performClick()
        rule.onNodeWithText("Zugangsdaten").performClick()
        waitForText("IPTV-Lines")
    }

    @Test
    fun startsOnTheLinesAndConnectsToTheStartPageWithTheLineStatus() {
        startPage()
        rule.onNodeWithText("Stand-in").assertExists()
    }

    @Test
    fun addsALineAfterAGoodLoginAndShowsTheRefusal() {
        // Password "nein" must be refused. After clearing the field and entering "demo" the same
        // login passes, and only then can the line be saved.
        openLines()
        fillLine("Falsch", "demo", "nein")
        waitForText("Login abgelehnt")
        rule.onNode(hasSetTextAction() and hasText("Passwort")).performTextClearance()
        rule.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("demo")
        rule.onNodeWithText("Login testen").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("✓ Verbunden – Status: Active")
        rule.onNodeWithText("Line speichern").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Falsch")
        // Checks storage directly: the saved line must carry the second password, not the refused
        // one.
        assertEquals("demo", runBlocking { lines.lines.first() }.single { it.name == "Falsch" }.password)
    }

    @Test
    fun entersALineThroughThePhoneForm() {
        openLines()
        rule.onNodeWithContentDescription("Line hinzufügen").performClick()
        rule.onNodeWithText("Am Handy eingeben (Adresse + PIN anzeigen)").performClick()
        // The PIN is the first text made of exactly four digits. The port comes from the first
        // text that ends in a colon and digits.
        rule.waitUntil(60_000) { rule.texts().any { Regex("^\\d{4}$").matches(it) } }
        val pin = rule.texts().first { Regex("^\\d{4}$").matches(it) }
        val port = rule.texts().firstNotNullOf { Regex(":(\\d+)$").find(it)?.groupValues?.get(1) }
        val link = "${standIn.baseUrl}/get.php?username=alt&password=alt"
        // Posts a URL-encoded form to the phone-entry server the app opened on 127.0.0.1. It
        // returns the HTML body of the answer.
        fun senden(pin: String) = (URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write("pin=$pin&links=${URLEncoder.encode(link, "UTF-8")}".toByteArray()) }
            inputStream.bufferedReader().readText()
        }
        assertTrue(senden(pin).contains("<h1>Gespeichert</h1>"))
        waitForText("1 Line(s) angekommen und gespeichert.")
        // After ten wrong PINs the server takes nothing more, not even the right one.
        repeat(10) { assertTrue(senden("0").contains("PIN stimmt nicht.")) }
        assertTrue(senden(pin).contains("Zu viele falsche PINs"))
    }
}
