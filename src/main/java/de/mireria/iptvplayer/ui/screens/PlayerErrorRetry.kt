package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Wartet je nach Fehlergrund und löst dann einen Retry via [retryTrigger] aus.
 * Ist der Anbieter belegt, wird länger gewartet.
 */
internal suspend fun retryPlayerAfterError(anbieterBelegt: Boolean, retryTrigger: MutableIntState) {
    delay(if (anbieterBelegt) 3_000L else 1_500L)
    // Incrementing changes the observed value, so each error triggers a new retry even after
    // earlier ones.
    retryTrigger.intValue++
}
