/*
 * Turns a pasted http or https link into PlaylistCredentials, keeping only scheme, host and port
 * as the base address; any failed step returns null.
 */
package de.mireria.iptvplayer.data.util

import android.net.Uri

/**
 * Liest die Zugangsdaten aus einem Link „http(s)://host[:port]/…?username=…&password=…“.
 * Liefert PlaylistCredentials oder null, wenn Schema, Host, Username oder Password
 * fehlen bzw. ungültig sind.
 */
fun parsePlaylistLink(raw: String): PlaylistCredentials? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme != "http" && scheme != "https") return null
    val host = uri.host ?: return null
    if (host.isBlank()) return null
    val username = uri.getQueryParameterSafely("username") ?: return null
    val password = uri.getQueryParameterSafely("password") ?: return null
    val port = uri.port
    // Path and query are dropped; port -1 means none was given, so it is left out.
    val baseUrl = buildString {
        append(scheme).append("://").append(host)
        if (port != -1) append(":").append(port)
    }
    return PlaylistCredentials(host = baseUrl, username = username, password = password)
}

/**
 * Blank values count as missing, and exceptions from getQueryParameter also yield null.
 */
private fun Uri.getQueryParameterSafely(key: String): String? =
    runCatching { getQueryParameter(key) }.getOrNull()?.takeIf { it.isNotBlank() }
