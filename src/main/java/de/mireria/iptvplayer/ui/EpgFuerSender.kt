package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.net.XtreamEpgEinzeln
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Lädt für die offenen Sender das kurze EPG (eine Anfrage je Sender),
 * gedrosselt über den Semaphor.
 */
private fun CoroutineScope.epgFuerSender(
    offen: List<Channel>,
    takt: Semaphore,
    einzeln: AppViewModel.EpgEinzeln,
    gezeigt: Ref.LongRef,
    model: AppViewModel,
) {
    for (kanal in offen) launch(Dispatchers.IO) {
        takt.withPermit {
            // Every channel passed in must have streamId and tvgId set; a null throws here, before
            // the try.
            val sid = kanal.streamId!!
            // Leaving here skips the display refresh too; an id stays in the set only after a
            // successful load, so a failed one can be retried.
            if (!einzeln.angefragt.add(sid)) return@launch   // schon angefragt
            var fertig = false
            try {
                val liste = XtreamEpgEinzeln.laden(einzeln.line, sid, kanal.tvgId!!, einzeln.schreiber)
                einzeln.programme[kanal.tvgId] = liste
                fertig = true
            } catch (_: Exception) {
                // Einzel-EPG nicht verfügbar -> still ignorieren
            } finally {
                // bei einem Fehler (z.B. abgebrochen) darf der Sender erneut gefragt werden
                if (!fertig) einzeln.angefragt.remove(sid)
            }
        }
        // Anzeige höchstens alle 400 ms nachziehen
        val jetzt = System.currentTimeMillis()
        // Example: last refresh at 1000 ms, so a finish at 1300 skips it and one at 1401 refreshes
        // and becomes the new mark.
        if (jetzt - gezeigt.element > 400) {
            gezeigt.element = jetzt
            withContext(Dispatchers.Main) { model.epgEinzelnZeigen(einzeln) }
        }
    }
}
