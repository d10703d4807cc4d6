package de.mireria.iptvplayer.ui.util

import de.mireria.iptvplayer.data.model.FinishedRecording
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Reine Regeln für die Aufnahme-Liste: Schlüsselpräfixe, Dateinamen in
 * Lesefassungen, Zeitstempel, Liste der zuletzt beendeten Aufnahmen sowie
 * der Fokus-Nachfolger. Nichts hier erzeugt UI-Zustand.
 */
object AufnahmeListe {
    /** Maximale Zahl beendeter Aufnahmen in der Zuletzt-beendet-Liste. */
    const val MAX_EINTRAEGE: Int = 10

    /** Fenster nach dem Ende, in dem ein beendeter Eintrag noch gelistet wird: 24 Stunden. */
    const val MAX_ALTER_MS: Long = 24L * 3600L * 1000L

    /** Listen-Schluessel-Praefix fuer laufende Aufnahmen. */
    const val PREFIX_AKTIV: String = "a_"

    /** Listen-Schluessel-Praefix fuer beendete Aufnahmen. */
    const val PREFIX_BEENDET: String = "f_"

    /** Listen-Schluessel-Praefix fuer wartende Aufnahmen. */
    const val PREFIX_WARTE: String = "q_"

    /** Listen-Schluessel-Praefix fuer Dateien. */
    const val PREFIX_DATEI: String = "d_"

    /**
     * Zeitstempel am Ende des Dateistamms, mit oder ohne Millisekunden:
     * "_2026-06-25T19-17-20-000Z" bzw. "_2026-06-25T19-17-20Z".
     */
    private val zeitstempelAmEnde =
        Regex("""_\d{4}-\d{2}-\d{2}T\d{2}-\d{2}-\d{2}(-\d{3})?Z$""")

    private val isoMuster =
        Regex(
            """^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?$""",
        )

    /**
     * Lesbarer Titel aus einem Dateinamen: Endung, Zeitstempel und Laenderkennung
     * wie "(DE-)" weg, Unterstriche zu Leerzeichen. Bleibt nichts uebrig, der Name selbst.
     */
    fun titelAusDatei(name: String): String {
        // Without a dot the whole name is the stem; only the last extension is removed.
        val stamm = name.substringBeforeLast('.', name)
        val rein = stamm
            .replace(zeitstempelAmEnde, "")
            .replace(Regex("""^\([A-Z]{2}-?\)\s*"""), "")
            .replace("_ ", ": ")
            .replace('_', ' ')
            .trim()
        // A name made only of a timestamp or country tag would otherwise become an empty title.
        return rein.ifEmpty { name }
    }

    /** Ob der Dateiname eine Ton-Datei bezeichnet. */
    fun istTon(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase(Locale.ROOT) in
            setOf("wav", "mp3", "m4a", "flac", "aac", "ogg")

    /**
     * Lesefassung eines ISO-8601-Zeitstempels, beispielsweise "25.06.2026";
     * null, wenn der Zeitstempel nicht lesbar ist.
     */
    fun datum(
        iso: String,
        zone: TimeZone = TimeZone.getDefault(),
    ): String? {
        val ms = isoZuMillis(iso) ?: return null
        val kalender =
            Calendar
                .getInstance(zone, Locale.GERMANY)
                .apply { timeInMillis = ms }
        return String.format(
            Locale.GERMANY,
            "%02d.%02d.%04d",
            kalender.get(Calendar.DAY_OF_MONTH),
            kalender.get(Calendar.MONTH) + 1,
            kalender.get(Calendar.YEAR),
        )
    }

    /** Millisekunden seit der Unix-Epoche fuer einen ISO-8601-Zeitstempel, sonst null. */
    fun isoZuMillis(iso: String): Long? {
        val m = isoMuster.matchEntire(iso.trim()) ?: return null
        // The fraction and zone groups are optional; a missing group destructures to an empty
        // string, which the checks below treat as "none".
        val (jahr, monat, tag, h, min, s, bruch, zone) = m.destructured
        val epoche =
            Calendar
                .getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
                .apply {
                    // Clearing first drops the current time's milliseconds, which would otherwise
                    // leak into the result before the fraction is added.
                    clear()
                    set(jahr.toInt(), monat.toInt() - 1, tag.toInt(), h.toInt(), min.toInt(), s.toInt())
                }.timeInMillis
        // The fraction is padded or cut to three digits: ".5" gives 500 ms, ".123456" gives 123
        // ms; finer digits are dropped, not rounded.
        val millis = if (bruch.isEmpty()) 0 else bruch.padEnd(3, '0').take(3).toInt()
        val mitBruch = epoche + millis
        val versatzMs =
            if (zone.isEmpty() || zone == "Z") {
                0L
            } else {
                val vorzeichen = if (zone[0] == '-') -1 else 1
                // Offsets may be written "+0200" or "+02:00"; removing the colon makes both four
                // digits, hours then minutes.
                val stunde = zone.substring(1).replace(":", "").substring(0, 2).toInt()
                val minute = zone.substring(1).replace(":", "").substring(2, 4).toInt()
                vorzeichen * (stunde * 60 + minute) * 60_000L
            }
        // A local time east of UTC lies earlier in UTC, so the offset is subtracted: "10:00+02:00"
        // becomes 08:00Z.
        return mitBruch - versatzMs
    }

    /**
     * Die zuletzt beendeten Aufnahmen, neueste zuerst: nach id entdoppelt,
     * ausserhalb von [MAX_ALTER_MS] weggelassen, auf [MAX_EINTRAEGE] begrenzt.
     * Eintraege ohne lesbaren endedAt bleiben drin und stehen hinten.
     */
    fun zuletztBeendet(
        alle: List<FinishedRecording>,
        jetztMs: Long,
    ): List<FinishedRecording> {
        // distinctBy keeps the first occurrence of each id, so an earlier duplicate wins over a
        // later one.
        val eindeutig = alle.distinctBy { it.id }
        val bewertet =
            eindeutig
                .map { it to isoZuMillis(it.endedAt) }
                .filter { (_, ende) -> ende == null || jetztMs - ende <= MAX_ALTER_MS }
        return bewertet
            .sortedByDescending { (_, ende) -> ende ?: Long.MIN_VALUE }
            .take(MAX_EINTRAEGE)
            .map { (eintrag, _) -> eintrag }
    }

    /** Statustext eines beendeten Eintrags und ob er als Warnung gilt. */
    data class StatusZeile(
        val text: String,
        val warnung: Boolean,
    )

    fun statusZeile(fertig: FinishedRecording): StatusZeile =
        when (fertig.outcome) {
            "completed" -> StatusZeile("Fertig – ${groesse(fertig.bytes)}", warnung = false)
            // Eine nicht leere message ersetzt den Standardtext.
            "aborted" ->
                StatusZeile(
                    fertig.message?.takeIf { it.isNotBlank() }
                        ?: "Nach ${dauer(fertig.wallSeconds)} abgebrochen",
                    warnung = true,
                )
            "scheduled" ->
                StatusZeile(
                    "Planmäßig beendet – ${dauer(fertig.wallSeconds)}",
                    warnung = false,
                )
            "stopped" ->
                StatusZeile(
                    "Gestoppt nach ${dauer(fertig.wallSeconds)}",
                    warnung = false,
                )
            else ->
                StatusZeile(
                    "Beendet nach ${dauer(fertig.wallSeconds)}",
                    warnung = false,
                )
        }

    /** Sekunden als "1:42:07" bzw. "12:07". */
    fun dauer(sekunden: Double): String {
        // Fractions are truncated toward zero and negative durations show as "0:00"; 6127.9 s
        // gives "1:42:07".
        val gesamt = sekunden.toInt().coerceAtLeast(0)
        val h = gesamt / 3600
        val m = (gesamt % 3600) / 60
        val s = gesamt % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }

    fun groesse(bytes: Long): String {
        // Decimal units are used (1 MB = 1,000,000 bytes); 1,500,000,000 bytes gives "1,5 GB" with
        // the German decimal comma.
        val mb = bytes.coerceAtLeast(0) / 1_000_000.0
        return if (mb >= 1_000.0) {
            String.format(Locale.GERMANY, "%.1f GB", mb / 1_000)
        } else {
            String.format(Locale.GERMANY, "%.1f MB", mb)
        }
    }

    /**
     * Der Eintrag, auf den der Fokus springen soll, wenn der fokussierte Eintrag
     * weggefallen ist: der Nachfolger des naechsten noch vorhandenen Vorgaengers,
     * sonst dieser Vorgaenger selbst, sonst der erste Eintrag.
     *
     * null, wenn es keinen Fokus gibt, der Eintrag noch da ist, er vorher nicht
     * in der Liste stand oder die Liste jetzt leer ist.
     */
    fun fokusNachfolger(
        fokus: String?,
        vorher: List<String>,
        jetzt: List<String>,
    ): String? {
        if (fokus == null || fokus in jetzt) return null
        // A key absent from the old list gives no anchor for finding a neighbour, so no jump is
        // suggested.
        val alterPlatz = vorher.indexOf(fokus).takeIf { it >= 0 } ?: return null
        if (jetzt.isEmpty()) return null
        // Ist aus der laufenden Aufnahme ein beendeter Eintrag geworden, bekommt dieser den Fokus.
        val eigenesZiel =
            if (fokus.startsWith(PREFIX_AKTIV)) {
                PREFIX_BEENDET + fokus.removePrefix(PREFIX_AKTIV)
            } else {
                null
            }
        // A running recording that just finished reappears under the same suffix with the finished
        // prefix, e.g. "a_7" becomes "f_7".
        if (eigenesZiel != null && eigenesZiel in jetzt) return eigenesZiel
        val jetztMenge = jetzt.toHashSet()
        // Only predecessors still present count; the last of them is the nearest one above the
        // vanished entry.
        vorher
            .withIndex()
            .filter { (idx, schluessel) -> idx < alterPlatz && schluessel in jetztMenge }
            .lastOrNull()
            ?.let { (_, schluessel) -> return jetzt.getOrNull(jetzt.indexOf(schluessel) + 1) ?: schluessel }
        // No earlier entry survived, so the focus falls to the top of the list.
        return jetzt.first()
    }
}
