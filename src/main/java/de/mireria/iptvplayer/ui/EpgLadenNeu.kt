package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.EpgFetcher
import de.mireria.iptvplayer.data.parser.EpgCache
import java.io.File

/**
 * Sichert frisch geladene EPG-Daten der Line im EPG-Cache auf der Platte.
 * Ein Fehler beim Speichern landet im zurückgegebenen [Result].
 */
internal fun epgLadenNeu(filesDir: File?, line: Line, daten: EpgFetcher.EpgDaten): Result<Unit> = runCatching {
    // The !! throws inside runCatching, so a null filesDir becomes a failed Result instead of a
    // crash.
    EpgCache.speichern(filesDir!!, line.id, daten.byChannel, daten.beschreibungen)
}
