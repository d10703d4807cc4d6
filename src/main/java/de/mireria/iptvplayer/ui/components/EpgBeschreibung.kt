package de.mireria.iptvplayer.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Löst die EPG-Sendungsbeschreibung für [stelle] asynchron aus dem Store auf.
 * `null`, solange geladen wird, falls keine Beschreibung existiert oder kein Store vorhanden ist.
 * Der Lesevorgang [EpgDescriptionStore.lies] läuft auf dem IO-Dispatcher.
 */
@Composable
fun rememberEpgBeschreibung(store: EpgDescriptionStore?, stelle: Int): State<String?> =
    produceState<String?>(initialValue = null, store, stelle) {
        // A negative position or a missing store yields null without touching IO. Because store
        // and stelle are produceState keys, changing either restarts the load and discards any
        // unfinished read.
        value = if (store == null || stelle < 0) null else withContext(Dispatchers.IO) { store.lies(stelle) }
    }
