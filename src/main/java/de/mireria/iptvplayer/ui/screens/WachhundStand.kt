package de.mireria.iptvplayer.ui.screens

/** Die Buchhaltung des Wachhundes, also alles, was er von einem Takt zum nächsten im Kopf behält. */
internal data class WachhundStand(
    /** Stille während des Anlaufs, solange noch nicht gespielt wird. */
    val anlaufStillstandMs: Long = 0L,
    /** Wie oft im Anlauf schon neu geladen wurde. */
    val anlaufVersuche: Int = 0,
    /** Wie lange die Position schon ohne nennenswerte Bewegung steht. */
    val positionStillMs: Long = 0L,
    /** Wie lange die Bilder schon stillstehen, während die Position läuft. */
    val bildStillMs: Long = 0L,
    /** Position des vorigen Takts, um aus Vor- und Neuwert die Bewegung zu lesen. */
    val letztePosition: Long? = null,
    /** Bildzahl des vorigen Takts, falls bekannt. */
    val letzteBilder: Long? = null,
)
