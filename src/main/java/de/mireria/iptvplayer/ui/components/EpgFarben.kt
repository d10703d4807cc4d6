package de.mireria.iptvplayer.ui.components

import androidx.compose.ui.graphics.Color

/** Farb-Tokens des EPG-Grids. */
object EpgFarben {
    /**
     * Colors are in ARGB with full alpha, so cells never blend with the background.
     */
    val Hintergrund = Color(0xFF070B12)
    val Panel = Color(0xFF0E1622)
    val Zelle = Color(0xFF132033)       // beliebige Sendung
    val ZelleLaeuft = Color(0xFF182A42) // aktuell laufende Sendung
    val ZelleVorbei = Color(0xFF0D1520) // bereits ausgestrahlt
    val ZelleGewaehlt = Color(0xFF2A2214) // gewählte Sendung
    val Rand = Color(0xFF22324A)
    val TextHell = Color(0xFFE8ECF2)
    val TextGedimmt = Color(0xFF8592A3)
}
