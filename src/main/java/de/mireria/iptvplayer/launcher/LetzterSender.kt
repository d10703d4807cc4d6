/*
 * Keeps the last watched channel as three string entries in a preferences DataStore. merken writes
 * them, and lesen turns every change of the store into an Eintrag.
 */
package de.mireria.iptvplayer.launcher

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Der zuletzt gesehene Sender, offen in einem Preferences-DataStore
 * abgelegt. Fehlen Line oder Schlüssel, liefert [lesen] null.
 */
object LetzterSender {

    data class Eintrag(
        val lineId: String,
        val schluessel: String,
        val name: String,
    )

    private val LINE = stringPreferencesKey("line")
    private val SCHLUESSEL = stringPreferencesKey("schluessel")
    private val NAME = stringPreferencesKey("name")

    suspend fun merken(context: Context, lineId: String, schluessel: String, name: String) {
        /**
         * A single edit block writes all three keys together, so a reader of the flow never sees
         * old and new values mixed.
         */
        context.letzterSenderStore.edit { prefs ->
            prefs[LINE] = lineId
            prefs[SCHLUESSEL] = schluessel
            prefs[NAME] = name
        }
    }

    fun lesen(context: Context): Flow<Eintrag?> =
        context.letzterSenderStore.data.map { prefs ->
            val lineId = prefs[LINE] ?: return@map null
            val schluessel = prefs[SCHLUESSEL] ?: return@map null
            // A missing name becomes an empty string and not null.
            Eintrag(lineId, schluessel, prefs[NAME] ?: "")
        }
}
