package de.mireria.iptvplayer.erinnerung

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.freshStandIn
import de.mireria.iptvplayer.withoutUpdate
import de.mireria.iptvplayer.texts
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** Reminders re-armed after boot and a jump from the launcher, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class ErinnerungTest {
    private val standIn = freshStandIn().withoutUpdate()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val wecker = shadowOf(app.getSystemService(AlarmManager::class.java))

    init {
        val lines = LineRepository(app)
        runBlocking {
            lines.addLine("Erinnerungslinie", standIn.baseUrl, "demo", "demo")
            lines.setLastLineId(lines.lines.first().first { it.name == "Erinnerungslinie" }.id)
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        standIn.stop()
    }

    private fun starte(ziel: String? = null) {
        scenario?.close()
        scenario = ActivityScenario.launch(
            Intent(app, MainActivity::class.java).apply { ziel?.let { putExtra(MainActivity.EXTRA_ZIEL, it) } },
        )
    }

    /** Runs the main looper (the receiver's and the network's threads get real time) until [bedingung]. */
    private fun bis(bedingung: () -> Boolean) {
        val ende = System.currentTimeMillis() + 60_000
        while (!bedingung()) {
            assertTrue("Texts on screen: " + rule.texts(), System.currentTimeMillis() < ende)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun warte(text: String) = bis { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun bootRearmsStoredReminders() {
        starte()
        val start = System.currentTimeMillis() + 3_600_000
        val e = Erinnerung("boot-test", "Bootkanal", "Nach dem Neustart", start, start + 1_800_000)
        runBlocking { Erinnerungen.umschalten(app, e) }
        // A reboot loses all alarms.
        ShadowAlarmManager.reset()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        bis { wecker.scheduledAlarms.any { it.triggerAtTime == start - 60_000 } }
        runBlocking { Erinnerungen.umschalten(app, e) }
    }

    @Test
    fun launcherJumpToFilmsOpensTheFilms() {
        starte("filme")
        warte("DE | Spielfilme")
    }
}
