package de.mireria.iptvplayer.data.repository

/**
 * Eine gemerkte Wiedergabestelle: Position und Gesamtdauer in Millisekunden.
 */
data class ResumePoint(
    val positionMs: Long,
    val durationMs: Long,
)
