package de.mireria.iptvplayer.data.util

import kotlin.text.Regex

/**
 * Regex-basierte Heuristiken, um aus freiem Text (Titel oder Paket-Name) ein
 * 3D-Layout abzuleiten. Varianten mit Trennzeichen (`-`, `.`, Leerzeichen) werden
 * erkannt; durch Wortgrenzen rutschen andere Begriffe wie „TABU“ nicht durch.
 */

private val sideBySidePattern = Regex(
    "(?i)\\b(H?SBS|SIDE[-. ]?BY[-. ]?SIDE)\\b",
)
private val overUnderPattern = Regex(
    "(?i)\\b(HOU|HALF[-. ]?OU|H[-. ]OU|OVER[-. ]?UNDER|TOP[-. ]?AND[-. ]?BOTTOM)\\b",
)
private val bareLayoutHintPattern = Regex(
    "(?i)\\b(OU|TAB)\\b",
)
private val threeDPattern = Regex(
    "(?i)\\b3[-. ]?D\\b",
)

/**
 * Explizite Layout-Angaben (SBS/HOU) gelten auch ohne `3D` im Text. Das nackte
 * `OU`/`TAB` zählt nur als Hinweis, wenn zugleich `3D` vorkommt — sonst würden
 * 2D-Inhalte versehentlich als Over/Under erkannt.
 */
fun detectStereo3dLayout(title: String): Stereo3dLayout {
    val hasThreeDMarker = threeDPattern.containsMatchIn(title)
    // Over/under is checked before side-by-side, so a title carrying both patterns gives
    // OverUnder.
    return when {
        overUnderPattern.containsMatchIn(title) -> Stereo3dLayout.OverUnder
        hasThreeDMarker && bareLayoutHintPattern.containsMatchIn(title) ->
            Stereo3dLayout.OverUnder
        sideBySidePattern.containsMatchIn(title) -> Stereo3dLayout.SideBySide
        else -> Stereo3dLayout.None
    }
}

/**
 * Wie [detectStereo3dLayout], liest aber zusätzlich den Paketnamen: Erkennt der
 * Titel kein 3D-Layout, wird der Paketname nach den Over/Under- und
 * Side-by-Side-Mustern durchsucht.
 */
fun detectStereo3dLayout(title: String, ordner: String?): Stereo3dLayout {
    val ausTitel = detectStereo3dLayout(title)
    if (ausTitel != Stereo3dLayout.None) return ausTitel

    // A null package name acts as empty and falls through to None.
    val o = ordner.orEmpty()
    return when {
        overUnderPattern.containsMatchIn(o) -> Stereo3dLayout.OverUnder
        sideBySidePattern.containsMatchIn(o) -> Stereo3dLayout.SideBySide
        // Ein Paketname, der nur aus „3D“ besteht (ggf. mit Satzzeichen drumherum),
        // nennt kein Layout und wird SBS zugeordnet.
        o.trim().trimStart { !it.isLetterOrDigit() }.trimEnd { !it.isLetterOrDigit() }
            .equals("3D", ignoreCase = true) -> Stereo3dLayout.SideBySide
        else -> Stereo3dLayout.None
    }
}
