/*
 * Drives MainActivity under createAndroidComposeRule against the provider that standIn serves,
 * through the settings pages: favourites editor, extra lists, parental PIN and recovery code, and
 * the player settings with their diagnostic pages. The init block stores a line and marks it as
 * last used, so the app opens its start page on its own. warte and klick wait for text, and klick
 * scrolls before it clicks; eingeben types into a labelled field; bis idles the app and polls a
 * store until it holds the expected value. The settings and favourites stores are shared across
 * the run, so some tests put their state back at the end.
 */
package de.mireria.iptvplayer.ui

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.util.ZapDiagnostics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import de.mireria.iptvplayer.freshStandIn
import de.mireria.iptvplayer.pressKeys
import de.mireria.iptvplayer.texts
import de.mireria.iptvplayer.withoutUpdate

/** Favourites lists, parental lock, player settings and diagnostics pages, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MenuPagesTest {
    /**
     * A fresh provider for each test instance, stopped after each test.
     */
    private val standIn = freshStandIn().withoutUpdate()
    private val lines = LineRepository(ApplicationProvider.getApplicationContext())
    private val favorites = FavoritesRepository(ApplicationProvider.getApplicationContext())
    private val settings = UiSettingsRepository(ApplicationProvider.getApplicationContext())

    /**
     * Set in init; reading it before then would throw.
     */
    private lateinit var lineId: String

    /**
     * Runs at construction, before the rule launches MainActivity, so the line exists and is
     * marked as last used when the app starts.
     */
    init {
        runBlocking {
            lines.addLine("Menülinie", standIn.baseUrl, "demo", "demo")
            // Read once here: read again while the starting app writes the lines, the list came back without it now and then.
            lineId = lines.lines.first().first { it.name == "Menülinie" }.id
            // The app connects to the last used line on its own and opens its start page.
            lines.setLastLineId(lineId)
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopStandIn() = standIn.stop()

    /**
     * Asks the activity's own ViewModelStore, so this is the AppViewModel instance the screens
     * use.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * Substring match, with a limit of 20 s.
     */
    private fun warte(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun klick(text: String) {
        // Unlike warte, this needs the exact full text.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo fails for nodes outside a scrollable container. runCatching ignores that
        // failure, so the click still happens.
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Waits, letting the app's main thread run, until [lesen] gives [erwartet]. */
    private fun <T> bis(erwartet: T, lesen: suspend () -> T) =
        rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { lesen() } == erwartet }

    /**
     * Finds the editable node whose text contains the label. Clearing it first keeps earlier input
     * from being added to.
     */
    private fun eingeben(feld: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(feld)).apply { performTextClearance() }.performTextInput(text)

    /** The line's start page, then Einstellungen and [eintrag] in the menu. */
    private fun imMenu(eintrag: String) {
        // Both entries are clicked from the line's start page.
        klick("Einstellungen")
        klick(eintrag)
    }

    @Test
    fun favouritesReorderedInTheEditorKeepTheNewOrder() {
        // The favourite keys are stream URLs ending in 101.ts and 102.ts.
        val (erster, zweiter) = listOf(101, 102).map { "${standIn.baseUrl}/live/demo/demo/$it.ts" }
        runBlocking { favorites.setOrder(lineId, listOf(erster, zweiter)) }
        imMenu("Favoritenlisten")
        // The editor shows channel names, so the test waits for the loaded channel list before
        // opening it.
        rule.waitUntil(20_000) { viewModel.channelsState.value is ChannelsUiState.Loaded }
        klick("Favoriten")
        warte("Rundschau 24")
        // The first ▼ moves the first favourite down one place: [101, 102] turns into [102, 101].
        rule.onAllNodesWithText("▼").onFirst().performClick()
        klick("Speichern")
        // The new order must be saved to the store through Speichern.
        bis(listOf(zweiter, erster)) { favorites.favoritesFor(lineId).first() }
    }

    @Test
    fun extraListRenamedAndEnabledShowsInBrowse() {
        imMenu("Favoritenlisten")
        // The second list, which is index 1 in the cleanup at the end.
        klick("Liste 2")
        klick("Liste 2 umbenennen")
        eingeben("Name der Liste", "Kinder")
        klick("Speichern")
        warte("Kinder bearbeiten")
        // The renamed list is empty and turned on.
        warte("0 Sender · eingeschaltet")
        // Back on the start page, Live-TV lists it among the groups.
        repeat(2) { rule.activity.onBackPressedDispatcher.onBackPressed() }
        klick("Live-TV")
        warte("Kinder")
        // The settings store is shared by the whole test run: list 2 goes back off for the others.
        runBlocking { settings.setExtraFavoritesListEnabled(1, false) }
    }

    @Test
    fun pinSetShowsRecoveryCodeRefusesAWrongPinAndTheCodeRemovesTheLock() {
        // Starts without a PIN, whatever earlier tests left behind.
        runBlocking { settings.clearParentalPin() }
        imMenu("Kindersicherung")
        eingeben("PIN (mindestens 4 Ziffern)", "4711")
        eingeben("PIN wiederholen", "4711")
        klick("PIN speichern")
        warte("Wiederherstellungscode")
        // The recovery code is not known in advance, so it is read from the ViewModel and then
        // looked for on screen.
        val code = viewModel.lastRecoveryCode.value!!
        warte(code)
        klick("Verstanden")
        warte("Die Kindersicherung ist eingeschaltet")
        // A wrong PIN leaves the lock in place.
        eingeben("PIN oder Wiederherstellungscode", "0000")
        klick("Entsperren")
        warte("Stimmt nicht.")
        // The recovery code goes into the same field and removes the lock completely, so the
        // stored hash is null afterwards.
        eingeben("PIN oder Wiederherstellungscode", code)
        klick("Entsperren")
        warte("Zurzeit ist nichts gesperrt")
        assertEquals(null, runBlocking { settings.parentalPinHash.first() })
    }

    @Test
    fun pinLocksARestrictedGroupAndRefusesAWrongPin() {
        // Sets the PIN and recovery code directly, without going through the UI.
        runBlocking { settings.setParentalPin("4711", "CODE") }
        // The finally block clears the PIN even when a wait fails, so no other test starts locked.
        try {
            klick("Live-TV")
            // This group is expected to be behind the PIN.
            klick("XXX | Nachtprogramm")
            warte("Kategorie gesperrt")
            eingeben("PIN", "0000")
            klick("Entsperren")
            warte("PIN ist falsch")
        } finally {
            runBlocking { settings.clearParentalPin() }
        }
    }

    @Test
    fun leftAndRightChangeTheHighlightOnlyFromThePageItself() {
        imMenu("Player-Einstellungen")
        warte("(1–25)")
        // Reads N from the "Wert: N (1–25)" text on screen. firstNotNullOf throws if no text
        // matches.
        val wert = { rule.texts().firstNotNullOf { Regex("^Wert: (\\d+) \\(1–25\\)$").find(it)?.groupValues?.get(1)?.toInt() } }
        val vorher = wert()
        // Right on the page itself raises the value by one, for example from 10 to 11.
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_RIGHT)
        warte("Wert: ${vorher + 1} (1–25)")
        // Down to the first button, then Right: the key moves the focus, the value stays.
        rule.pressKeys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        // With the focus on a button, Right only moves the focus, and the value stays one above
        // its starting value.
        assertEquals(vorher + 1, wert())
    }

    @Test
    fun recordedKeyPressShowsOnTheKeysPage() {
        imMenu("Player-Einstellungen")
        klick("Tasten-Diagnose")
        warte("unbekannter Fernbedienungstasten")
        // Sends only ACTION_DOWN, on the UI thread. KEYCODE_MEDIA_RECORD has the value 130, which
        // the page shows.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_RECORD)) }
        warte("(Code 130)")
    }

    @Test
    fun storedCrashShowsOnTheCrashPage() {
        // join waits until the thread has died with its exception before the crash page is opened.
        Thread { throw IllegalStateException("Testabsturz") }.apply { start(); join() }
        imMenu("Player-Einstellungen")
        klick("Abstürze")
        warte("IllegalStateException")
        warte("Testabsturz")
    }

    @Test
    fun zapTimesShowTheirMedian() {
        // Resets the recorded times, so only these three samples count.
        ZapDiagnostics.reset()
        // Sorted, the times are 900, 1200 and 2500 ms, so the median is 1200 ms, shown as "1,2 s"
        // from three switches. fastZap = false puts them under the standard buffer.
        listOf(900L, 2500L, 1200L).forEach { ZapDiagnostics.record(it, fastZap = false) }
        imMenu("Player-Einstellungen")
        klick("Umschaltzeit")
        warte("Standard-Puffer: typisch 1,2 s (aus 3 Wechseln)")
    }
}
