package de.mireria.iptvplayer.ui.util

import de.mireria.iptvplayer.data.model.LineStand
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formuliert die Ablauf-Zeile für einen Zugang – entscheidet, ob „gültig bis …“ oder „abgelaufen am …“ passt
 * und die Stufe dazu. Nicht aktiv → abgelehnt; aktiv und mit Ablaufdatum → Verfall; aktiv ohne Datum → `null`.
 *
 * @param lineName Anzeigename des Zugangs.
 * @param stand der Zugangsstand (aktiv/Status, Ablaufdatum).
 * @param jetztMillis aktuelle Zeit als Epoch-ms.
 */
fun ablaufZeile(lineName: String, stand: LineStand, jetztMillis: Long): AblaufZeile? {
    if (!stand.aktiv) {
        return AblaufZeile("$lineName · Zugang abgelehnt (${stand.status})", AblaufStufe.Vorbei)
    }
    // Seconds are converted to epoch milliseconds; no expiry date means no line at all.
    val ablauf = stand.ablaufSekunden?.times(1000L) ?: return null
    val datum = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date(ablauf))
    // Calendar days in the device's time zone, as the date is printed: an expiry tomorrow morning,
    // checked this evening, gives rest = 1.
    val zone = TimeZone.getDefault()
    val rest = ((ablauf + zone.getOffset(ablauf)) / 86_400_000L - (jetztMillis + zone.getOffset(jetztMillis)) / 86_400_000L).toInt()
    return when {
        // Checked before rest, because a past date gives a negative or zero rest that the later
        // branches would misread.
        ablauf <= jetztMillis -> AblaufZeile("$lineName · abgelaufen am $datum", AblaufStufe.Vorbei)
        rest < 1 -> AblaufZeile("$lineName · läuft heute ab ($datum)", AblaufStufe.Bald)
        // Between 1 and 7 full days the count is shown and singular "Tag" is used only for exactly
        // 1.
        rest <= 7 -> AblaufZeile("$lineName · gültig bis $datum – noch $rest ${if (rest == 1) "Tag" else "Tage"}", AblaufStufe.Bald)
        else -> AblaufZeile("$lineName · gültig bis $datum", AblaufStufe.Ruhig)
    }
}
