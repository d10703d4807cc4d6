package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.parser.EpgCache
import java.io.File

/**
 * Liest das gespeicherte EPG der Line aus dem Cache; bei einem Fehler null.
 */
private fun gespeichert(filesDir: File?, line: Line, descOrdner: File): EpgCache.Ladung? =
    runCatching { EpgCache.laden(filesDir!!, line.id, descOrdner) }.getOrNull()
