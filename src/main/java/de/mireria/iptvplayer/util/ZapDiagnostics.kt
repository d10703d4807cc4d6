/*
 * Keeps the most recent zap durations in memory as a rolling list, exposed as a read-only state
 * flow. record adds entries, reset clears them, and the top-level helpers compute a median and
 * format a duration.
 */
package de.mireria.iptvplayer.util

import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Session-Speicher der zuletzt gemessenen Umschaltzeiten (nur im RAM, rollierend). */
object ZapDiagnostics {
    private const val MAX_MEASUREMENTS = 40
    private val _measurements = MutableStateFlow<List<ZapMeasurement>>(emptyList())
    val measurements = _measurements.asStateFlow()

    fun record(durationMs: Long, fastZap: Boolean) {
        // Durations outside 1 to 30000 ms, including zero and negative values, are dropped
        // silently.
        if (durationMs !in 1..30_000) return
        // Only the newest 40 entries are kept.
        _measurements.value = (_measurements.value + ZapMeasurement(durationMs, fastZap))
            .takeLast(MAX_MEASUREMENTS)
    }

    fun reset() {
        _measurements.value = emptyList()
    }
}

/** Median der Messungen, oder null bei leerer Liste. */
fun List<ZapMeasurement>.medianMs(): Long? {
    if (isEmpty()) return null
    val sorted = map { it.durationMs }.sorted()
    return when {
        // With an even count, the two middle values are averaged using integer division. For
        // example, 1000 and 1501 give 1250.
        sorted.size % 2 == 1 -> sorted[sorted.size / 2]
        else -> (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
    }
}

/**
 * For example, 1234 ms becomes "1,2 s", with a German decimal comma.
 */
fun formatZapDuration(ms: Long): String = "%.1f s".format(Locale.GERMANY, ms / 1000.0)
