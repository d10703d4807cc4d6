package de.mireria.iptvplayer.ui.screens

/**
 * Das, was der Takt vom Player sieht. Das ist nicht der Player, sondern nur das, was der Wachhund
 * braucht (siehe [wachhundTakt]).
 */
internal data class WachhundTakt(
    /** Der Player lädt gerade. */
    val laedt: Boolean,
    val spielt: Boolean,
    /** Ob der Wachhund für diesen Takt überhaupt rechnen soll. */
    val aktiv: Boolean,
    /** Für den Stream fehlt ein passender Decoder; Warten hilft dann nicht. */
    val decoderFehlt: Boolean,
    val istLive: Boolean,
    val position: Long,
    /** Bisher gezählte Bilder, null wenn unbekannt. */
    val bilder: Long?,
)
