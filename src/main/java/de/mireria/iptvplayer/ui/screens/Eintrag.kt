/*
 * Models each row of the recordings list as one case of a sealed type, each with a String key that
 * tells the rows apart.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.download.QueuedDownload
import de.mireria.iptvplayer.data.model.AufnahmeDatei
import de.mireria.iptvplayer.data.model.FinishedRecording
import de.mireria.iptvplayer.data.model.Recording

/** Ein Eintrag der Aufnahmenliste: Überschrift, aktive/beendete Aufnahme, wartender Download, Aufnahmedatei oder Hinweis. */
sealed interface Eintrag {
    /**
     * Prefixed keys keep kinds apart even when ids match: recording 5 gives "a_5", finished
     * recording 5 gives "f_5".
     */
    val key: String

    /**
     * Kopf and Hinweis get their key from the caller, so it must not clash with the prefixed keys.
     */
    data class Kopf(override val key: String, val text: String, val abstandOben: Boolean) : Eintrag
    data class Aktiv(val recording: Recording) : Eintrag {
        override val key: String get() = "a_${recording.id}"
    }
    data class Beendet(val fertig: FinishedRecording) : Eintrag {
        override val key: String get() = "f_${fertig.id}"
    }
    /**
     * The position is not part of the key, so a queued row keeps its key when it moves up.
     */
    data class Warte(val position: Int, val entry: QueuedDownload) : Eintrag {
        override val key: String get() = "q_${entry.id}"
    }
    data class Datei(val datei: AufnahmeDatei) : Eintrag {
        override val key: String get() = "d_${datei.path}"
    }

    data class Hinweis(override val key: String, val text: String) : Eintrag
}
