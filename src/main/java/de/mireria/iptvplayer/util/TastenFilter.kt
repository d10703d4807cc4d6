/*
 * Decides for each key event whether a repeat is swallowed. It uses the event's down time and
 * event time, plus one shared timestamp of the last arrow step let through.
 */
package de.mireria.iptvplayer.util

import android.view.KeyEvent

/**
 * Filtert wiederholte Tastendrücke:
 *  - Loslassen und der erste Druck passieren immer,
 *  - Lautstärke behält ihre volle Wiederholung,
 *  - Navigationspfeile wiederholen erst nach [HALTEN_AB_MS] Halten und höchstens alle [TAKT_MS],
 *  - OK-Wiederholungen passieren erst nach [HALTEN_AB_MS] Halten,
 *  - Wiederholungen aller übrigen Tasten werden verworfen.
 */
object TastenFilter {
    private val PFEILE = setOf(
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
    )
    private val OK = setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER)
    private val LAUTSTAERKE = setOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)
    const val HALTEN_AB_MS = 1000L
    private const val TAKT_MS = 120L
    /**
     * Shared by all keys and reset on every first press, so arrow pacing restarts with each new
     * press.
     */
    private var zuletzt = 0L

    fun verwerfen(e: KeyEvent): Boolean =
        verwerfen(e.action, e.keyCode, e.repeatCount, e.downTime, e.eventTime)

    // Reine Logik ohne KeyEvent.
    internal fun verwerfen(action: Int, code: Int, wiederholung: Int, gedruecktSeit: Long, zeit: Long): Boolean {
        if (action != KeyEvent.ACTION_DOWN) return false
        if (wiederholung == 0) {
            zuletzt = zeit
            return false
        }
        // Example: down at 5000 and event at 6050 gives 1050 ms held.
        val gehalten = zeit - gedruecktSeit
        return when {
            code in LAUTSTAERKE -> false
            code in PFEILE -> {
                // Example: held 1050 ms, last step at 6000, now 6050. Since 50 < 120, the repeat
                // is dropped. At 6130 it passes and becomes the new step.
                if (gehalten >= HALTEN_AB_MS && zeit - zuletzt >= TAKT_MS) {
                    zuletzt = zeit
                    false
                } else {
                    true
                }
            }
            // Once held a second, every OK repeat passes, without pacing.
            code in OK -> gehalten < HALTEN_AB_MS
            else -> true
        }
    }
}
