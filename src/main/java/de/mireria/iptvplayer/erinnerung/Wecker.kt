/*
 * Arms and cancels reminder alarms through AlarmManager. Both paths rebuild the same PendingIntent
 * from the reminder id, so cancelling matches the alarm set earlier. Each alarm delivers AKTION
 * with the id to ErinnerungEmpfaenger.
 */
package de.mireria.iptvplayer.erinnerung

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Stellt und löscht die Wecker über den [AlarmManager]. */
object Wecker {

    const val AKTION = "de.mireria.iptvplayer.ERINNERUNG"
    const val EXTRA_ID = "id"

    private fun absicht(context: Context, id: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            Intent(context, ErinnerungEmpfaenger::class.java)
                .setAction(AKTION)
                .putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Stellt den Wecker eine Minute vor Start, außer wenn das schon vorbei ist. */
    fun stellen(context: Context, e: Erinnerung) {
        // Fires one minute early: a start of 20:00:00 gives 19:59:00, and if that moment has
        // passed, no alarm is set.
        val wann = e.start - Erinnerungen.VORLAUF_MS
        if (wann <= System.currentTimeMillis()) return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = absicht(context, e.id)
        // Below Android 12 exact alarms need no permission; from 12 on, without permission the
        // inexact call is used.
        val genau =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        // Errors are swallowed, and the reminder then simply has no alarm.
        runCatching {
            if (genau) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wann, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wann, pi)
        }
    }

    fun abbrechen(context: Context, id: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        runCatching { am.cancel(absicht(context, id)) }
    }
}
