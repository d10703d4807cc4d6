package de.mireria.iptvplayer.data.audio

import kotlin.math.abs
import kotlin.math.log10

/**
 * Das hörbare Profil eines Intros: je 100-ms-Fenster eine Energiestufe und eine
 * Nulldurchgangs-Stufe. [match] sucht in zwei Profilen das längste gemeinsame,
 * hinreichend laute Band.
 */
object IntroFingerprint {

    /** Fenstergröße in ms. */
    const val WINDOW_MS = 100L

    /** Je Fenster ein Energie- und ein Bewegungsbyte. */
    const val BYTES_PER_WINDOW = 2

    /** Aufzeichnungs-Plafond: 6000 Fenster = 600 Sekunden. */
    const val MAX_WINDOWS = 6000

    /** Nutzbar ab 3600 Fenstern (6 Minuten). */
    const val MIN_USABLE_WINDOWS = 3600

    /** Energiestufe 0..40 aus dem Effektivwert (dBFS): ab -120 dB in 3-dB-Stufen. */
    fun energyLevel(rms: Double): Int {
        if (rms <= 0.0) return 0
        val db = 20.0 * log10(rms.coerceAtLeast(1e-6))
        return (((db + 120.0) / 3.0).toInt()).coerceIn(0, 40)
    }

    /** Bewegungsstufe 0..15 aus der Nulldurchgangsrate (Durchgänge je Abtastwert). */
    fun zeroCrossingBucket(rate: Double): Int = (rate * 50.0).toInt().coerceIn(0, 15)

    /** Zwei Fenster passen, wenn Energie und Nulldurchgänge um je höchstens eine Stufe abweichen. */
    private fun windowsMatch(a: ByteArray, ai: Int, b: ByteArray, bi: Int): Boolean {
        if (abs(a[ai * BYTES_PER_WINDOW] - b[bi * BYTES_PER_WINDOW]) > 1) return false
        return abs(a[ai * BYTES_PER_WINDOW + 1] - b[bi * BYTES_PER_WINDOW + 1]) <= 1
    }

    /** Energiestufen bis zu dieser Marke gelten als still. */
    private const val SILENCE_LEVEL = 4

    /** Anteil lauter Fenster, den ein Band mindestens haben muss. */
    private const val LOUD_FRACTION = 0.6

    /** Länge eines passenden Bands in Fenstern. */
    private const val MAX_RUN = 1800        // 3 Min
    private const val MIN_RUN = 150         // 15 s

    /** Größte geprüfte Verschiebung zwischen den Profilen. */
    private const val MAX_OFFSET = 1200      // je ±2 Min

    /** Spätester Beginn eines Bands im aktuellen Profil. */
    private const val MAX_START = 3000      // in den ersten 5 Minuten

    /** Mindestens [LOUD_FRACTION] der Fenster des Bands liegen über [SILENCE_LEVEL]. */
    private fun loudEnough(data: ByteArray, start: Int, length: Int): Boolean {
        var loud = 0
        for (i in start until start + length) {
            if (data[i * BYTES_PER_WINDOW] > SILENCE_LEVEL) loud++
        }
        return loud >= length * LOUD_FRACTION
    }

    /**
     * Sucht über alle Verschiebungen bis ±[MAX_OFFSET] das längste passende Band zwischen
     * [previous] und [current], das zwischen [MIN_RUN] und [MAX_RUN] Fenster lang ist,
     * spätestens bei [MAX_START] in [current] beginnt und laut genug ist.
     *
     * Liefert das Ende dieses Bands in [current] (ms), oder null ohne Treffer.
     */
    fun match(previous: ByteArray, current: ByteArray): Long? {
        val nPrev = previous.size / BYTES_PER_WINDOW
        val nCur = current.size / BYTES_PER_WINDOW
        if (nPrev < MIN_RUN || nCur < MIN_RUN) return null
        var bestLength = 0
        var bestEnd = 0

        fun consider(startInCur: Int, length: Int) {
            if (length < MIN_RUN || length > MAX_RUN) return
            if (startInCur > MAX_START) return
            if (length <= bestLength) return
            if (!loudEnough(current, startInCur, length)) return
            bestLength = length
            bestEnd = startInCur + length
        }

        for (offset in -MAX_OFFSET..MAX_OFFSET) {
            var run = 0
            for (i in 0 until nCur) {
                val j = i + offset
                if (j >= 0 && j < nPrev && windowsMatch(previous, j, current, i)) {
                    run++
                } else {
                    if (run > 0) consider(i - run, run)
                    run = 0
                    // Dahinter kann kein Band mehr früh genug beginnen.
                    if (i > MAX_START + MAX_RUN) break
                }
            }
            if (run > 0) consider(nCur - run, run)
        }
        return if (bestLength >= MIN_RUN) bestEnd * WINDOW_MS else null
    }
}
