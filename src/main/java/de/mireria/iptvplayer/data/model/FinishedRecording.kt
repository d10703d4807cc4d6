/*
 * Holds the result of one recording run, including its wallSeconds duration, byte count, outcome
 * and optional message.
 */
package de.mireria.iptvplayer.data.model

import androidx.compose.runtime.Immutable

@Immutable
data class FinishedRecording(
    val id: String,
    val channelName: String,
    val endedAt: String,
    val wallSeconds: Double,
    val bytes: Long,
    val outcome: String,
    val message: String?,
    val lineUsed: String?,
) {
    /**
     * Outcome is a plain String, so nothing enforces these values.
     */
    companion object {
        const val OUTCOME_SCHEDULED = "scheduled"
        const val OUTCOME_COMPLETED = "completed"
        const val OUTCOME_STOPPED = "stopped"
        const val OUTCOME_ABORTED = "aborted"
    }
}
