package de.mireria.iptvplayer.util

import kotlinx.serialization.Serializable

/**
 * Ein lokal mitgeschriebener, erkannter Absturz dieses Geräts.
 */
@Serializable
data class CrashEvent(
    /** Wann der Absturz passiert ist (Epochen-Millisekunden). */
    val atMs: Long,
    /** Exception-Typ. */
    val typ: String,
    /** Exception-Meldung. */
    val nachricht: String,
    /** Der Absturzort. */
    val stelle: String,
    /** Stacktrace. */
    val stapel: String,
    /** Freier Laufzeitspeicher in MiB zum Absturzzeitpunkt. */
    val freierSpeicherMb: Int,
    /** Maximaler Laufzeitspeicher in MiB. */
    val maxSpeicherMb: Int,
    /** App-Version (`versionName`). */
    val versionsname: String,
    /** Geräteangabe; leer, wenn nicht gesetzt. */
    val geraet: String = "",
)
