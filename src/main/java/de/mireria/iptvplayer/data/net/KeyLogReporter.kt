package de.mireria.iptvplayer.data.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Meldestelle für geloggte Tastencodes. */
object KeyLogReporter {

    /** Hat derzeit keine Wirkung; Tastencode und Name werden nicht ausgewertet. */
    suspend fun report(keyCode: Int, keyName: String) = withContext(Dispatchers.IO) {
    }
}
