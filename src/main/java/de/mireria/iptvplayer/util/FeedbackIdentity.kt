package de.mireria.iptvplayer.util

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Geräte-Identität (UUID, v4) und Lese-Stand der Feedback-Antworten.
 */
object FeedbackIdentity {

    private const val PREFS_NAME = "feedback"
    private const val KEY_GERAET = "geraet_id"
    private const val KEY_GESEHEN_BIS = "antworten_gesehen_bis"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Die UUID dieses Geräts, beim ersten Aufruf erzeugt und danach unveraendert. */
    fun geraetId(context: Context): String {
        val prefs = prefs(context)
        // Once a value is stored it is returned unchanged, so the ID stays the same across later
        // calls and restarts.
        prefs.getString(KEY_GERAET, null)?.let { return it }
        val neu = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_GERAET, neu).apply()
        return neu
    }

    /** Der juengste vom Nutzer gesehene Antwort-Zeitstempel, oder null. */
    fun gesehenBis(context: Context): String? =
        prefs(context).getString(KEY_GESEHEN_BIS, null)

    /** Markiert alle bis [at] eingetroffenen Antworten als gelesen. */
    fun merkeGesehen(context: Context, at: String) {
        // The new value overwrites the old one without comparison, so passing an older timestamp
        // moves the read mark back.
        prefs(context).edit().putString(KEY_GESEHEN_BIS, at).apply()
    }
}
