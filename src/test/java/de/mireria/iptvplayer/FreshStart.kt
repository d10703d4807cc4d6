package de.mireria.iptvplayer

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.data.repository.ChannelCacheRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/**
 * A new stand-in for a test that starts the app. Robolectric gives each test a new app, but the
 * DataStores and two library caches live for the whole run: the lines that an earlier test stored
 * (their hosts point at stopped stand-ins) go with their cached channel lists (the app shows these
 * first, with the stopped stand-in's stream addresses), and the caches let go of the earlier app.
 */
fun freshStandIn(standIn: StandIn = StandIn.start()): StandIn {
    val lines = LineRepository(ApplicationProvider.getApplicationContext())
    val channelCache = ChannelCacheRepository(ApplicationProvider.getApplicationContext())
    runBlocking { lines.lines.first().forEach { channelCache.save(it.id, emptyList()); lines.removeLine(it.id) } }
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return standIn.setProperties()
}

/**
 * MainActivity's rule, its effects going on on the main thread as on a device. By default the rule
 * runs them unconfined: an effect that waited on a DataStore read went on on DataStore's thread (and
 * touched the player there). Here they are queued, and the Compose clock runs them on the test's thread.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** The texts on screen, for the message of a wait that failed. */
fun SemanticsNodeInteractionsProvider.texts(): List<String> = onAllNodes(hasText("", substring = true))
    .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

/** No update on offer from this stand-in, so no update notice covers the screens. */
fun StandIn.withoutUpdate(): StandIn = apply { System.setProperty("iptv.update.url", "$baseUrl/kein-update") }

/** Waits until [text] shows (within a text); prints the texts on screen when it does not. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 60_000) = try {
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println("Texts on screen: " + texts()); throw e
}

/**
 * Runs the main looper and the Compose clock in 100 ms steps, giving the app's network and player
 * threads real time, until [condition] holds; fails with the texts on screen after a minute.
 */
fun ComposeTestRule.runUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        assertTrue("Texts on screen: " + texts(), System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
}

/** The player of the PlayerView on screen, if one shows. */
val Activity.player: Player? get() = window.decorView.playerView()?.player

private fun View.playerView(): PlayerView? =
    this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

/** Presses the remote's keys [codes] in the rule's activity, each down and up, letting the app settle after each. */
fun AndroidComposeTestRule<*, out ComponentActivity>.pressKeys(vararg codes: Int) = codes.forEach { code ->
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
        runOnUiThread { activity.dispatchKeyEvent(KeyEvent(action, code)) }
    }
    waitForIdle()
}
