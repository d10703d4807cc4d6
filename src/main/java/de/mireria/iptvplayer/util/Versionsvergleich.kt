/*
 * Compares two dotted version strings numerically, part by part. It returns true only when the
 * server version is strictly higher.
 */
package de.mireria.iptvplayer.util

/**
 * Entscheidet, ob [serverVersion] (z. B. "1.4.0") neuer ist als [installiert]
 * (z. B. "1.3.9"). Verglichen wird Teil für Teil numerisch, sodass "1.0.10"
 * neuer ist als "1.0.9". Ein Suffix ab '-' wird ignoriert, Nicht-Ziffern werden
 * entfernt, fehlende oder leere Teile zählen als 0.
 */
fun istNeuereVersion(serverVersion: String, installiert: String): Boolean {
    val server = serverVersion.zahlenTeile()
    val eigen = installiert.zahlenTeile()
    for (stelle in 0 until maxOf(server.size, eigen.size)) {
        val a = server.getOrElse(stelle) { 0 }
        val b = eigen.getOrElse(stelle) { 0 }
        // The first differing part decides. For "1.4.0" against "1.3.9", 1 equals 1, then 4 > 3
        // gives true.
        if (a != b) return a > b
    }
    // Equal versions, such as "1.2" against "1.2.0" with the missing part read as 0, are not
    // newer.
    return false
}

private fun String.zahlenTeile(): List<Int> = substringBefore('-')
    .trim()
    .split('.')
    .map { teil -> teil.filter(Char::isDigit).toIntOrNull() ?: 0 }
