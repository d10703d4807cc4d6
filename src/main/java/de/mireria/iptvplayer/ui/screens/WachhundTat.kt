package de.mireria.iptvplayer.ui.screens

/** Was aus einem Takt des Wachhundes folgt: neu laden oder einen überstandenen Stillstand melden. */
internal sealed interface WachhundTat {
    data class NeuLaden(
        val zweiterAnlauf: Boolean,
        val stillstandMs: Long,
        val wachhundRunde: Boolean,
        val anlaufRunde: Int? = null,
        val ladeversucheGrenze: Int? = null,
    ) : WachhundTat

    data class Melden(val gehaeuft: Boolean, val stillstandMs: Long) : WachhundTat
}
