package de.mireria.iptvplayer.ui.util

/** Eine fertig formatierte Ablauf-Zeile mit ihrer Stufe. */
data class AblaufZeile(
    val text: String,
    val stufe: AblaufStufe,
)
