package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.LineStand
import de.mireria.iptvplayer.data.net.XtreamLoginChecker
import de.mireria.iptvplayer.data.net.XtreamLoginResult

/**
 * Liest Status und Ablaufdatum der Line über den Xtream-Login und legt das
 * Ergebnis in [_lineStand] ab. Die Line wird danach aus [lineStandLaeuft]
 * entfernt. Ein Fehlschlag lässt die Anzeige unangetastet.
 */
internal suspend fun AppViewModel.pruefeLineStand(line: Line) {
    // Success keeps the expiry time. Rejected keeps only the status. Error yields null.
    val stand = when (val ergebnis = XtreamLoginChecker.checkLogin(line)) {
        is XtreamLoginResult.Success -> LineStand(ergebnis.status, ergebnis.expiresAtEpochSeconds)
        is XtreamLoginResult.Rejected -> LineStand(ergebnis.status, null)
        is XtreamLoginResult.Error -> null
    }
    // The id is removed for every outcome, including Error, so a later check can start again.
    lineStandLaeuft.remove(line.id)
    // On failure the previous entry stays. On success a new map replaces the value, so observers
    // see the change, and any old entry for this id is overwritten.
    if (stand != null) _lineStand.value = _lineStand.value + (line.id to stand)
}
