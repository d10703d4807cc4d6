package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.net.IncomingLine

/** Trägt die übernommenen Zugänge nacheinander ein. */
private suspend fun addLines(lines: List<IncomingLine>, model: AppViewModel) {
    // Each line is awaited before the next is added, keeping list order.
    for (l in lines) model.repository.addLine(l.name, l.host, l.username, l.password)
}
