package de.mireria.iptvplayer.ui.screens

/** Die Maße des Wachhundes: Takt, und ab wann jeweils gemeldet oder neu geladen wird. */
internal data class WachhundMasse(
    /** Takt des Wachhundes: so oft wird Bilanz gezogen. */
    val taktMs: Long,
    /** So lange darf der Anlauf stillstehen, bevor neu geladen wird. */
    val anlaufGrenzeMs: Long,
    /** Ab dieser Stille wird sie gemeldet, sobald es wieder weitergeht. */
    val meldeAbMs: Long,
    /** Ab dieser Stille wird ein Live-Stream neu geladen. */
    val ladeAbMs: Long,
    /** Grenze der Anlaufversuche, falls es eine gibt. */
    val anlaufVersucheGrenze: Int? = null,
)
