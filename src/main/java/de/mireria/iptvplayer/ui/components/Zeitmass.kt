package de.mireria.iptvplayer.ui.components

import androidx.compose.ui.unit.Dp

/** Maßstab: Breite in dp pro Minute Sendezeit. */
class Zeitmass(val dpProMinute: Dp) {

    /** Breite für [durationMs] Millisekunden. */
    fun breite(durationMs: Long): Dp = dpProMinute * (durationMs / 60_000f)
}
