/*
 * Starts recording a channel until a programme's stop time, then passes either a success text or a
 * failure text to rueckmeldung.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.ui.util.formatEpgTime

suspend fun startRecordingAndReport(
    rueckmeldung: (String) -> Unit,
    channel: Channel,
    program: EpgProgram,
) {
    val meldung = try {
        // A non-null returned line is appended in parentheses, and a thrown exception becomes the
        // failure text instead.
        val genutzteLine = RecordingApi.startRecording(channel.name, channel.streamUrl, program.stop)
        "Aufnahme läuft bis ${formatEpgTime(program.stop)}" + (genutzteLine?.let { " ($it)" } ?: "")
    } catch (e: Exception) {
        "Aufnahme fehlgeschlagen: " + (e.message ?: "unbekannter Fehler")
    }
    rueckmeldung(meldung)
}
