package de.mireria.iptvplayer.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.mireria.iptvplayer.util.ScreenPowerEvents
import de.mireria.iptvplayer.util.WindowFocusEvents
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Versucht [FocusRequester.requestFocus] und wirft nicht, wenn kein Ziel bereit ist.
 *
 * Schlägt die erste Anforderung fehl (etwa weil der Anker noch nicht gebunden ist),
 * wird ein Frame gewartet und ein zweites Mal versucht.
 */
suspend fun FocusRequester.requestFocusWhenReady() {
    val erfolgreich = runCatching {
        requestFocus()
    }.isSuccess
    if (erfolgreich) {
        return
    }
    // Einen Frame warten, dann ein zweites Mal versuchen.
    // Bei erneutem Misserfolg bewusst still aufgeben.
    withFrameNanos {}
    runCatching {
        requestFocus()
    }
}

/**
 * Holt den Fokus auf diesen Anker zurück, wenn der Schirm fortgesetzt wird, das
 * Fenster den Fokus zurückbekommt oder der Bildschirm aufwacht.
 */
@Composable
fun FocusRequester.RestoreOnResumeOrWake(vorbereiten: (suspend () -> Unit)? = null) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val inputModeManager = LocalInputModeManager.current

    // Bei jeder Rückkehr auf diesen Schirm (ON_RESUME) den Fokus selbst zurückholen.
    // Der erste Eintritt wird bewusst übersprungen (der Start holt sich den Fokus
    // bereits selbst, siehe Aufrufer).
    DisposableEffect(lifecycleOwner) {
        // The observer is added while the screen may already be resumed, so the first ON_RESUME is
        // the initial entry; only later resumes come back from another screen.
        var erster = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (erster) {
                    erster = false
                } else {
                    // Launched in the composition scope, so a pending restore is cancelled when
                    // this anchor leaves the composition.
                    scope.launch {
                        tastenModus(inputModeManager)
                        vorbereiten?.invoke()
                        // Runs after vorbereiten, so whatever vorbereiten sets up is in place
                        // before the focus request.
                        requestFocusWhenReady()
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Bekommt das Fenster den Fokus zurück, nach kurzer Wartezeit den Fokus auf
    // diesen Anker zurückschicken, sofern nicht bereits etwas fokussiert ist.
    LaunchedEffect(Unit) {
        WindowFocusEvents.fokusZurueck.collect {
            tastenModus(inputModeManager)
            // Waits 400 ms before checking, so focus that returns on its own is left alone.
            delay(400)
            // Fokus bereits vorhanden: nichts tun.
            if (FokusLage.hatFokus) {
                return@collect
            }
            vorbereiten?.invoke()
            requestFocusWhenReady()
        }
    }

    // Nach dem Aufwachen des Bildschirms den Fokus zurückschicken, falls er fehlt,
    // und nach weiteren 500 ms einen zweiten Versuch unternehmen.
    LaunchedEffect(Unit) {
        ScreenPowerEvents.screenOn.collect {
            tastenModus(inputModeManager)
            delay(400)
            if (!FokusLage.hatFokus) {
                vorbereiten?.invoke()
                requestFocusWhenReady()
            }
            // A second check 500 ms later, 900 ms after wake-up, catches focus lost again after
            // the first restore.
            delay(500)
            // Keyboard mode is requested again before the second check.
            tastenModus(inputModeManager)
            if (FokusLage.hatFokus) {
                return@collect
            }
            vorbereiten?.invoke()
            requestFocusWhenReady()
        }
    }
}

/** Schaltet den Eingabemodus auf Tastatur; Fehler werden ignoriert. */
private fun tastenModus(inputModeManager: InputModeManager) {
    runCatching {
        // Keyboard mode is requested before every restore; errors from requestInputMode are
        // swallowed.
        inputModeManager.requestInputMode(InputMode.Keyboard)
    }
}

/**
 * Persistenter Fokusanker je Schirm, zugleich Restaurierungsziel.
 *
 * Fordert beim ersten Komponieren den Fokus auf den Anker an.
 */
@Composable
fun rememberAnfangsFokus(vorbereiten: (suspend () -> Unit)? = null): FocusRequester {
    val anker = remember { FocusRequester() }
    // Keyed on Unit, so this runs only on the first composition; later returns are handled by
    // RestoreOnResumeOrWake.
    LaunchedEffect(Unit) {
        vorbereiten?.invoke()
        anker.requestFocusWhenReady()
    }
    anker.RestoreOnResumeOrWake(vorbereiten)
    return anker
}
