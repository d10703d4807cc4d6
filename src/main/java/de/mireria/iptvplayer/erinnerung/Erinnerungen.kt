package de.mireria.iptvplayer.erinnerung

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * One DataStore per file name per process; the delegate keeps this a single instance.
 */
private val Context.erinnerungDataStore by preferencesDataStore("erinnerungen")

/**
 * Vorgemerkte Sendungen werden als eine JSON-Zeile im DataStore gehalten.
 * Jede Vormerkung stellt zugleich einen Wecker.
 *
 * Einmal gesetzt gelten Erinnerungen bis zur manuellen Entfernung (oder bis
 * die Sendung endet, dann raeumt [allesNeuStellen] auf).
 */
object Erinnerungen {

    /** Vorlaufzeit in Millisekunden. */
    const val VORLAUF_MS = 60_000L

    private val KEY = stringPreferencesKey("liste")

    /** Alle vorgemerkten Sendungen (ungefiltert). */
    fun alle(context: Context): Flow<List<Erinnerung>> =
        context.erinnerungDataStore.data.map { decode(it[KEY]) }

    /**
     * Takes one snapshot of the flow and returns null when no entry has this id.
     */
    suspend fun finden(context: Context, id: String): Erinnerung? =
        alle(context).first().firstOrNull { it.id == id }

    /**
     * Merkt eine Sendung vor bzw. nimmt sie wieder von der Liste. Der Wecker
     * wird im selben Zug gesetzt bzw. abgebrochen. Rueckgabe: ob nach dem
     * Umschalten eine Erinnerung gesetzt ist.
     */
    suspend fun umschalten(context: Context, e: Erinnerung): Boolean {
        var gesetzt = false
        context.erinnerungDataStore.edit { prefs ->
            // Abgelaufene Einträge gleich mit-bereinigen
            val liste = decode(prefs[KEY]).filter { it.stop > System.currentTimeMillis() }
            // Entries are matched only by id, so a second toggle of the same id removes the entry
            // instead of adding a duplicate.
            val neu = if (liste.any { it.id == e.id }) {
                liste.filterNot { it.id == e.id }
            } else {
                gesetzt = true
                liste + e
            }
            prefs[KEY] = encode(neu)
        }
        // Runs after the edit has been written, so the alarm follows the stored state; removing an
        // entry that had already ended also takes this cancel path.
        if (gesetzt) Wecker.stellen(context, e) else Wecker.abbrechen(context, e.id)
        return gesetzt
    }

    suspend fun entfernen(context: Context, id: String) {
        // Only the list is changed here; any alarm for this id stays set.
        context.erinnerungDataStore.edit { prefs ->
            val liste = decode(prefs[KEY]).filterNot { it.id == id }
            prefs[KEY] = encode(liste)
        }
    }

    /**
     * Raeumt beendete Erinnerungen auf und stellt die verbleibenden Wecker
     * neu. So wachsen die Listen nicht bis in alle Ewigkeit.
     */
    suspend fun allesNeuStellen(context: Context) {
        val jetzt = System.currentTimeMillis()
        var behalten: List<Erinnerung> = emptyList()
        context.erinnerungDataStore.edit { prefs ->
            behalten = decode(prefs[KEY]).filter { it.stop > jetzt }
            prefs[KEY] = encode(behalten)
        }
        // Called outside the edit block so that no alarm is set for a write that failed.
        behalten.forEach { Wecker.stellen(context, it) }
    }

    private fun decode(raw: String?): List<Erinnerung> = try {
        // A null value (key never written) reads as an empty list.
        val arr = JSONArray(raw ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Erinnerung(
                senderKey = o.getString("k"),
                senderName = o.getString("n"),
                titel = o.getString("t"),
                start = o.getLong("a"),
                stop = o.getLong("e"),
            )
        }
    } catch (e: Exception) {
        // Any parse failure, such as invalid JSON or a missing or mistyped field, yields an empty
        // list, so the next edit overwrites the stored line with only the new entries.
        emptyList()
    }

    private fun encode(liste: List<Erinnerung>): String {
        val arr = JSONArray()
        liste.forEach { e ->
            arr.put(
                JSONObject()
                    .put("k", e.senderKey)
                    .put("n", e.senderName)
                    .put("t", e.titel)
                    .put("a", e.start)
                    .put("e", e.stop)
            )
        }
        return arr.toString()
    }
}
