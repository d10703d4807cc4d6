package de.mireria.iptvplayer.data.net

import android.util.Base64
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore

/**
 * EPG je einzelnem Kanal über die **Simple-Data-Table**-Aktion der Player-API:
 * `player_api.php?<Login>&action=get_simple_data_table&stream_id=<ID>`.
 *
 * Antwort `{ "epg_listings": [ … ] }`; Titel und Beschreibung der Elemente können
 * base64-kodiert **oder** unkodiert sein.
 */
object XtreamEpgEinzeln {

    /** Die Simple-Data-Table-Adresse für [streamId] unter dem Zugang [line]. */
    fun url(line: Line, streamId: String): String =
        "${XtreamUrls.playerApi(line)}&action=get_simple_data_table&stream_id=$streamId"

    /** Lädt die Einträge, sortiert sie nach Beginn und behält je Beginn nur den ersten. */
    fun laden(
        line: Line,
        streamId: String,
        kanal: String,
        schreiber: EpgDescriptionStore.Schreiber,
    ): List<EpgProgram> {
        // A response without an epg_listings array gives an empty list rather than an error.
        val listen = XtreamJson.fetchObject(url(line, streamId)).optJSONArray("epg_listings")
            ?: return emptyList()
        // One reference time is taken for the whole batch, so every entry is checked against the
        // same window.
        val jetzt = System.currentTimeMillis()
        val ergebnis = ArrayList<EpgProgram>(listen.length())
        for (i in 0 until listen.length()) {
            // Array elements that are not objects are skipped silently.
            val e = listen.optJSONObject(i) ?: continue
            zuSendung(
                kanal = kanal,
                titelRoh = e.optString("title"),
                beschreibungRoh = e.optString("description"),
                startRoh = e.optString("start_timestamp"),
                stopRoh = e.optString("stop_timestamp"),
                jetzt = jetzt,
                schreiber = schreiber,
                dekodieren = ::base64,
            )?.let(ergebnis::add)
        }
        // sortedBy is stable. Of several entries with the same start, the one that came first in
        // the response is kept.
        return ergebnis.sortedBy { it.start }.distinctBy { it.start }
    }

    /**
     * Ein `epg_listings`-Element in eine [EpgProgram]-Zeile verwandeln, oder `null`, wenn
     * es keine werden darf (keine lesbaren Zeitstempel, Laufzeit außerhalb des Fensters
     * −12 h/+36 h um jetzt, oder leerer Titel). Die Dekodierung wird als Funktion übergeben.
     */
    internal fun zuSendung(
        kanal: String,
        titelRoh: String,
        beschreibungRoh: String,
        startRoh: String,
        stopRoh: String,
        jetzt: Long,
        schreiber: EpgDescriptionStore.Schreiber?,
        dekodieren: (String) -> String?,
    ): EpgProgram? {
        // Timestamps are Unix seconds and become milliseconds. For example, "1700000000" becomes
        // 1700000000000. Blank or non-numeric input drops the entry.
        val start = startRoh.trim().toLongOrNull()?.times(1000) ?: return null
        val stop = stopRoh.trim().toLongOrNull()?.times(1000) ?: return null
        // 12 h zurück, 36 h voraus
        if (stop <= start || stop < jetzt - 43_200_000L ||
            start > jetzt + 129_600_000L
        ) return null
        // When decoding fails, the raw text is used. This lets unencoded titles pass.
        val titel = (dekodieren(titelRoh) ?: titelRoh).trim()
        // A blank raw title decodes to "" and is rejected here.
        if (titel.isEmpty()) return null
        val beschreibung = (dekodieren(beschreibungRoh) ?: beschreibungRoh).trim()
        // Without a writer, or when it returns null, the description position is -1.
        val stelle = schreiber?.schreibe(beschreibung) ?: -1
        return EpgProgram(
            kanal,
            titel.take(400),
            stelle,
            start,
            stop,
        )
    }

    /** Base64 als UTF-8 dekodieren; leerer Text ergibt `""`, nicht dekodierbarer Text oder
     *  ein Ergebnis mit Ersatzzeichen ergibt `null`. */
    private fun base64(text: String): String? {
        // Blank input returns "" so the caller does not fall back to the raw whitespace.
        if (text.isBlank()) return ""
        return runCatching { String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8) }
            .getOrNull()?.takeIf { dekodiert -> dekodiert.none { it == '\uFFFD' } }
    }
}
