/*
 * Hosts the Compose navigation graph and turns every input source into the app's event streams.
 * Keys pass through a fixed chain: diagnostics, the filter, the device hook, then the screens via
 * super, and only what is left reaches the color, play, seek and menu event objects. Gamepad stick
 * movement becomes synthetic D-pad taps that repeat through a main-thread Handler while the stick
 * stays deflected. Screen on/off broadcasts and launcher intents are also forwarded, the latter
 * from both onCreate and onNewIntent.
 */
package de.mireria.iptvplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.launcher.LetzterSender
import de.mireria.iptvplayer.ui.navigation.IptvNavGraph
import de.mireria.iptvplayer.ui.theme.IptvPlayerTheme
import de.mireria.iptvplayer.util.BackKeyEvents
import de.mireria.iptvplayer.util.ColorKey
import de.mireria.iptvplayer.util.ColorKeyEvents
import de.mireria.iptvplayer.util.KeyDiagnostics
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.PlayPauseKeyEvents
import de.mireria.iptvplayer.util.ScreenPowerEvents
import de.mireria.iptvplayer.util.SeekKeyEvents
import de.mireria.iptvplayer.util.TastenFilter
import de.mireria.iptvplayer.util.WindowFocusEvents
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Auslenkung des Sticks, ab der eine Bewegung zählt. */
private const val STICK_THRESHOLD = 0.5f
// Wiederholung beim Halten des Sticks: Verzögerung bis zur ersten Wiederholung und Takt danach (ms).
private const val STICK_FIRST_REPEAT_MS = 400L
private const val STICK_REPEAT_MS = 120L

/**
 * Start der App: Thema und [IptvNavGraph] als Inhalt; reicht die Eingaben des Geräts an die
 * Ereignis-Objekte in util/ weiter und Launcher-Aufträge an [LauncherSprung].
 */
class MainActivity : ComponentActivity() {

    private val stickHandler = Handler(Looper.getMainLooper())
    /**
     * Key code of the current stick direction; 0 means the stick is centered and no repeat is
     * scheduled.
     */
    private var stickTaste = 0
    /**
     * Reposts itself after every tap, so it keeps firing until onGenericMotionEvent or onDestroy
     * removes it.
     */
    private val stickWiederholung = object : Runnable {
        override fun run() {
            tippe(stickTaste)
            stickHandler.postDelayed(this, STICK_REPEAT_MS)
        }
    }

    private val bildschirm = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> ScreenPowerEvents.emitScreenOff()
                Intent.ACTION_SCREEN_ON -> ScreenPowerEvents.emitScreenOn()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = BackKeyEvents.emit()
        })
        registerReceiver(bildschirm, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
        // Skipped when the activity is recreated from saved state, so a launcher order is not
        // replayed on recreation.
        if (savedInstanceState == null) launcherAuftrag(intent)
        setContent { IptvPlayerTheme { IptvNavGraph() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        launcherAuftrag(intent)
    }

    override fun onDestroy() {
        // Stops any pending stick repeat, so no synthetic keys are dispatched into a destroyed
        // activity.
        stickHandler.removeCallbacks(stickWiederholung)
        unregisterReceiver(bildschirm)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) WindowFocusEvents.emit()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first press is recorded; held-key repeats are not counted.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) KeyDiagnostics.record(event.keyCode)
        // Filtered events are consumed, so neither the screens nor the event objects ever see
        // them.
        if (TastenFilter.verwerfen(event)) return true
        if (event.action == KeyEvent.ACTION_DOWN && handleDeviceSpecificKey(event.keyCode)) return true
        // The screens see every key first; what they leave goes to the event objects.
        if (super.dispatchKeyEvent(event)) return true
        // Key-up events the screens did not take are passed back unhandled; the event objects
        // react only to presses.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (event.keyCode) {
            KeyEvent.KEYCODE_PROG_RED -> ColorKeyEvents.emit(ColorKey.Red)
            KeyEvent.KEYCODE_PROG_GREEN -> ColorKeyEvents.emit(ColorKey.Green)
            KeyEvent.KEYCODE_PROG_YELLOW -> ColorKeyEvents.emit(ColorKey.Yellow)
            KeyEvent.KEYCODE_PROG_BLUE -> ColorKeyEvents.emit(ColorKey.Blue)
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE ->
                PlayPauseKeyEvents.emit()
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> SeekKeyEvents.emit(true)
            KeyEvent.KEYCODE_MEDIA_REWIND -> SeekKeyEvents.emit(false)
            // If a screen has claimed the menu key, the press is still consumed but emits nothing.
            KeyEvent.KEYCODE_MENU -> if (!MenuKeyEvents.isClaimed()) MenuKeyEvents.emit()
            KeyEvent.KEYCODE_GUIDE -> MenuKeyEvents.requestOverview()
            else -> return false
        }
        return true
    }

    /** Der Stick des Gamepads als wiederholte Pfeiltasten, solange er ausgelenkt bleibt. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Anything other than a joystick move, such as a mouse or touchpad, keeps the default
        // handling.
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK ||
            event.action != MotionEvent.ACTION_MOVE
        ) return super.onGenericMotionEvent(event)
        val x = event.getAxisValue(MotionEvent.AXIS_X)
        val y = event.getAxisValue(MotionEvent.AXIS_Y)
        // The X axis is checked first, so a diagonal like x=0.7, y=0.8 yields RIGHT. A value of
        // exactly ±0.5 already counts.
        val taste = when {
            x <= -STICK_THRESHOLD -> KeyEvent.KEYCODE_DPAD_LEFT
            x >= STICK_THRESHOLD -> KeyEvent.KEYCODE_DPAD_RIGHT
            y <= -STICK_THRESHOLD -> KeyEvent.KEYCODE_DPAD_UP
            y >= STICK_THRESHOLD -> KeyEvent.KEYCODE_DPAD_DOWN
            else -> 0
        }
        // Holding one direction only changes nothing here, which leaves the running repeat alone:
        // one tap at once, the next after 400 ms, then one every 120 ms. Centering the stick sets
        // 0 and cancels the repeat.
        if (taste != stickTaste) {
            stickHandler.removeCallbacks(stickWiederholung)
            stickTaste = taste
            if (taste != 0) {
                tippe(taste)
                stickHandler.postDelayed(stickWiederholung, STICK_FIRST_REPEAT_MS)
            }
        }
        return true
    }

    /** Ein frischer Druck (keine Wiederholung), damit der [TastenFilter] ihn durchlässt. */
    private fun tippe(taste: Int) {
        val jetzt = SystemClock.uptimeMillis()
        // Both events go through this activity's own dispatchKeyEvent, so diagnostics, filter and
        // screens treat them like real remote keys. Each has repeat count 0.
        dispatchKeyEvent(KeyEvent(jetzt, jetzt, KeyEvent.ACTION_DOWN, taste, 0))
        dispatchKeyEvent(KeyEvent(jetzt, jetzt, KeyEvent.ACTION_UP, taste, 0))
    }

    /** Launcher-Auftrag aus dem Intent-Extra [EXTRA_ZIEL]; "letzter_sender" startet den zuletzt gesehenen Sender. */
    private fun launcherAuftrag(intent: Intent?) {
        when (intent?.getStringExtra(EXTRA_ZIEL)) {
            "live" -> LauncherSprung.setze(LauncherSprung.Ziel.Live)
            "filme" -> LauncherSprung.setze(LauncherSprung.Ziel.Filme)
            "serien" -> LauncherSprung.setze(LauncherSprung.Ziel.Serien)
            "programmfuehrer" -> LauncherSprung.setze(LauncherSprung.Ziel.Programmfuehrer)
            "aufnahmen" -> LauncherSprung.setze(LauncherSprung.Ziel.Aufnahmen)
            "letzter_sender" -> lifecycleScope.launch {
                // Takes only the current stored value. If no channel was saved, nothing is set,
                // and the launch is cancelled with the activity's lifecycle.
                LetzterSender.lesen(this@MainActivity).first()?.let {
                    LauncherSprung.setze(LauncherSprung.Ziel.Kanal(it.schluessel))
                }
            }
        }
    }

    companion object {
        const val EXTRA_ZIEL = "ziel"
    }
}
