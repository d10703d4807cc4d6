package de.mireria.iptvplayer.ui.util

/**
 * Vereinheitlicht typische Sendernamen-Varianten: `DE: ZDF`, `DE | ZDF`, `VIP ZDF` und
 * Qualitätsangaben am Ende wie `ZDF HD` werden zur Bezeichnung `ZDF`.
 * Bleibt nichts übrig, wird der ursprüngliche Name zurückgegeben.
 */
fun sendername(name: String): String {
    var n = name
    // Order matters: the country prefix is removed before the VIP prefix, so "DE: VIP ZDF" becomes
    // "ZDF".
    n = n.replace(Regex("^\\s*[A-Z]{2,3}\\s*[:|]\\s*"), "")      // entferne Ländercodes wie `DE: ` und `DE | `.
    n = n.replace(Regex("\\|[^|]*\\|\\s*"), "")                      // entferne Gruppenkennungen wie `|DE|`.
    n = n.replace(Regex("^\\s*VIP\\s+"), "")                         // entferne mögliche Prefix VIP.
    // Only one trailing quality word is stripped; "ZDF HD HEVC" becomes "ZDF HD".
    n = n.replace(Regex("\\s+(HD|FHD|UHD|HEVC|4K)\\s*$"), "")         // entferne mögliche Qualitätswörter wie HD/FHD/UHD.
    // Falls back to the input when stripping leaves nothing, e.g. a name that is just "DE: ".
    return n.trim().ifBlank { name }
}
