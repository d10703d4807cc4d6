/*
 * Drives MainActivity under Robolectric, on a 960×540 dp screen, against the provider that standIn
 * serves, checking reminders and the launcher jumps. The init block stores a line, marks it as
 * last used and sets its favourites before any activity starts. starte launches or relaunches the
 * activity, optionally with EXTRA_ZIEL, while warte, klick and taste wait for text and send clicks
 * or keys. Reminders are checked through the shadow AlarmManager: a reminder's alarm is set one
 * minute before its start, firing it starts ErinnerungActivity, and a boot broadcast arms it
 * again.
 */
package de.mireria.iptvplayer.erinnerung

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.repository.FavoritesRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.freshStandIn
import de.mireria.iptvplayer.launcher.LetzterSender
import de.mireria.iptvplayer.runUntil
import de.mireria.iptvplayer.withoutUpdate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MpegAudioDecoder

/** Reminders from the guide and jumps from the launcher, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class ErinnerungTest {
    /**
     * A fresh provider for each test instance, stopped in stop().
     */
    private val standIn = freshStandIn().withoutUpdate()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow lets the tests list the scheduled alarms and fire them by hand.
     */
    private val wecker = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Runs at construction, before any starte call, so the app already finds this line as the last
     * used one when it starts.
     */
    init {
        MpegAudioDecoder.install()
        val lines = LineRepository(app)
        runBlocking {
            lines.addLine("Erinnerungslinie", standIn.baseUrl, "demo", "demo")
            // Looked up by name, because the shared store can also hold lines from other tests.
            val lineId = lines.lines.first().first { it.name == "Erinnerungslinie" }.id
            lines.setLastLineId(lineId)
            // The jumps play from the favourites where these have loaded (the compose test runs effects
            // unconfined; the group's saved order, read from a DataStore, can resume them off the main
            // thread). The player shows "<place>  <name>".
            FavoritesRepository(app).setOrder(lineId, listOf(101, 201).map { "${standIn.baseUrl}/live/demo/demo/$it.ts" })
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Null until the first starte. It is closed before each relaunch and after each test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        standIn.stop()
    }

    /**
     * Closes the previous scenario first, so only one MainActivity is running at a time. With a
     * null ziel, no extra is added.
     */
    private fun starte(ziel: String? = null) {
        scenario?.close()
        scenario = ActivityScenario.launch(
            Intent(app, MainActivity::class.java).apply { ziel?.let { putExtra(MainActivity.EXTRA_ZIEL, it) } },
        )
    }

    private fun bis(bedingung: () -> Boolean) = rule.runUntil(bedingung)

    /**
     * Matches by substring, so a label that is part of a longer text also counts.
     */
    private fun warte(text: String) = bis { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun klick(text: String) {
        warte(text)
        // Several nodes can contain the text, so the click goes to the first one.
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    /**
     * Sends the key down and then up on the activity's thread. It needs a scenario from starte, or
     * the !! throws.
     */
    private fun taste(code: Int) = scenario!!.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** The guide of the group [gruppe], from the line's start page. */
    private fun zumGuide(gruppe: String, sendung: String) {
        // Each call starts from a fresh launch, which opens the line's start page.
        starte()
        klick("Live-TV")
        klick(gruppe)
        warte(sendung)
    }

    @Test
    fun reminderFromTheGuideArmsAnAlarmAndItsNoticeSwitchesToTheChannel() {
        zumGuide("DE | Nachrichten", "Wetter & Verkehr")
        // Two programmes on: it starts at least half an hour from now. The red key sets the reminder.
        taste(KeyEvent.KEYCODE_DPAD_RIGHT)
        taste(KeyEvent.KEYCODE_DPAD_RIGHT)
        taste(KeyEvent.KEYCODE_PROG_RED)
        // This confirmation must appear before the reminder is read from the store.
        warte("Erinnerung gesetzt")
        // Exactly one stored reminder is expected for that channel; single throws if there is none
        // or more than one.
        val e = runBlocking { Erinnerungen.alle(app).first() }.single { it.senderName == "Tagesblick" }
        // The alarm fires one minute before the start: for a start at t ms, the trigger is t -
        // 60_000.
        val alarm = wecker.scheduledAlarms.single { it.triggerAtTime == e.start - 60_000 }

        // Firing sends the alarm's PendingIntent, which is expected to start the notice activity
        // through the app.
        wecker.fireAlarm(alarm)
        bis { shadowOf(app).peekNextStartedActivity() != null }
        // Takes the started intent off the queue and runs it as a real activity with a full
        // lifecycle.
        val hinweis = shadowOf(app).nextStartedActivity
        val einblendung = Robolectric.buildActivity(ErinnerungActivity::class.java, hinweis).setup()
        // The text names the reminder's title and matches the one-minute lead of the alarm.
        warte("In einer Minute: ${e.titel}")
        klick("Umschalten")
        // The two leading spaces match the player's "<place>  <name>" line, so this waits for
        // playback on that channel.
        warte("  Tagesblick")
        // Built outside any scenario, so its lifecycle is closed here by hand.
        einblendung.pause().stop().destroy()
    }

    @Test
    fun bootRearmsStoredReminders() {
        starte()
        // One hour ahead, so the alarm at start - 60_000 still lies in the future.
        val start = System.currentTimeMillis() + 3_600_000
        val e = Erinnerung("boot-test", "Bootkanal", "Nach dem Neustart", start, start + 1_800_000)
        // The test makes the same call with the same reminder again at its end.
        runBlocking { Erinnerungen.umschalten(app, e) }
        // A reboot loses the alarm: cancelled with the app's own PendingIntent.
        Wecker.abbrechen(app, e.id)
        // Precondition: no matching alarm is left, so one that shows up later can only come from
        // the boot handling.
        assertTrue(wecker.scheduledAlarms.none { it.triggerAtTime == start - 60_000 })
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        bis { wecker.scheduledAlarms.any { it.triggerAtTime == start - 60_000 } }
        runBlocking { Erinnerungen.umschalten(app, e) }
    }

    @Test
    fun launcherJumpToFilmsOpensTheFilms() {
        // The "filme" target opens the films section right away, and its group heading shows up.
        starte("filme")
        warte("DE | Spielfilme")
    }

    @Test
    fun launcherJumpToTheLastChannelPlaysIt() {
        zumGuide("Sport & Musik", "Sport kompakt")
        // The centre key plays the selected channel, which should be written to LetzterSender.
        taste(KeyEvent.KEYCODE_DPAD_CENTER)
        // Waits until the store holds this channel. Relaunching earlier could jump to an older
        // value.
        bis { runBlocking { LetzterSender.lesen(app).first()?.name } == "Sportkanal" }
        starte("letzter_sender")
        warte("  Sportkanal")
    }
}
