package de.mireria.iptvplayer.data.net

/** Metadaten der jüngsten APK auf dem Update-Server, wie [UpdateChecker] sie liefert. */
data class ApkMeta(
    val versionLabel: String,
    val originalName: String,
    val uploadedAt: String,
)
