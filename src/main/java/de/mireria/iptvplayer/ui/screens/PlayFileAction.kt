/*
 * Wraps playback of a recording file as a no-argument callback; the entry must be Eintrag.Datei.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.AufnahmeDatei

private class PlayFileAction(
    private val onPlay: (AufnahmeDatei) -> Unit,
    private val eintrag: Eintrag,
) : () -> Unit {
    override fun invoke() {
        onPlay((eintrag as Eintrag.Datei).datei)
    }
}
