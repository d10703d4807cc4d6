/*
 * Wraps a download-queue cancel as a no-argument callback; a non-Warte entry makes the cast throw.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.download.DownloadQueue

private class CancelDownloadAction(private val eintrag: Eintrag) : () -> Unit {
    override fun invoke() {
        DownloadQueue.cancel((eintrag as Eintrag.Warte).entry.id)
    }
}
