package de.mireria.iptvplayer.ui.components

import androidx.compose.ui.graphics.Color

/** Farb-Tokens des EPG-Grids. */
object EpgFarben {
    /**
     * Colors are in ARGB with full alpha, so cells never blend with the background.
     */
    val hintergrund = Color(0xFF070B12)
    val panel = Color(0xFF0E1622)
    val zelle = Color(0xFF132033)       // beliebige Sendung
    val zelleLaeuft = Color(0xFF182A42) // aktuell laufende Sendung
    val zelleVorbei = Color(0xFF0D1520) // bereits ausgestrahlt
    val zelleGewaehlt = Color(0xFF2A2214) // gewählte Sendung
    val rand = Color(0xFF22324A)
    val textHell = Color(0xFFE8ECF2)
    val textGedimmt = Color(0xFF8592A3)
}
