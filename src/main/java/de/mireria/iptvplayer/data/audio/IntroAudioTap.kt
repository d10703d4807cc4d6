package de.mireria.iptvplayer.data.audio

import androidx.media3.common.C
import androidx.media3.exoplayer.audio.TeeAudioProcessor

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Hängt am TeeAudioProcessor und rollt aus dem durchlaufenden Ton ein Profil auf:
 * je 100-ms-Fenster eine Energiestufe und eine Nulldurchgangs-Stufe (zwei Bytes).
 *
 * Alle Zugriffe sind synchronisiert. Wechselt das Format, nachdem schon Ton geflossen
 * ist, oder ist das Format nicht auswertbar, gilt das Profil als ungültig.
 */
class IntroAudioTap : TeeAudioProcessor.AudioBufferSink {

    // Encodings als Zahlen: 2 = PCM 16 Bit, 4 = PCM Float.
    private var encoding = 0
    private var sampleRate = 0
    private var channelCount = 0

    // Nur während des Erfassens gesetzt.
    private var capturing = false
    private var invalid = false

    // Zwei Bytes je Fenster, höchstens MAX_WINDOWS Fenster.
    private val fingerprint = ByteArray(IntroFingerprint.MAX_WINDOWS * IntroFingerprint.BYTES_PER_WINDOW)
    private var windowCount = 0

    // Fenster-Akkumulator
    private var sawAudio = false
    private var samplesPerWindow = 0
    private var samplesInWindow = 0
    private var sumSquares = 0.0
    private var zeroCrossings = 0
    private var lastNegative = false

    @Synchronized
    fun start() {
        invalid = false
        windowCount = 0
        sawAudio = false
        capturing = true
        resetWindow()
    }

    @Synchronized
    fun stop() {
        capturing = false
    }

    @Synchronized
    fun isComplete(): Boolean = windowCount >= IntroFingerprint.MAX_WINDOWS

    @Synchronized
    fun isInvalid(): Boolean = invalid

    /** Bis hierher gesammeltes Profil — null, wenn ungültig oder leer. */
    @Synchronized
    fun snapshot(): ByteArray? {
        if (invalid) return null
        val n = windowCount * IntroFingerprint.BYTES_PER_WINDOW
        if (n == 0) return null
        return fingerprint.copyOf(n)
    }

    private fun resetWindow() {
        samplesInWindow = 0
        sumSquares = 0.0
        zeroCrossings = 0
        lastNegative = false
    }

    // --- AudioBufferSink -------------------------------------------------

    @Synchronized
    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        // Formatwechsel, nachdem schon Ton geflossen ist, macht das Profil ungültig.
        if (sawAudio) invalid = true
        this.sampleRate = sampleRateHz
        this.channelCount = channelCount
        this.encoding = encoding
        samplesPerWindow = (sampleRateHz * IntroFingerprint.WINDOW_MS / 1000L).toInt().coerceAtLeast(1)
        // Nur PCM 16 Bit und PCM Float werden ausgewertet.
        if (encoding != C.ENCODING_PCM_16BIT && encoding != C.ENCODING_PCM_FLOAT) invalid = true
        resetWindow()
    }

    @Synchronized
    override fun handleBuffer(buffer: ByteBuffer) {
        if (!capturing || invalid || channelCount <= 0) return
        if (windowCount >= IntroFingerprint.MAX_WINDOWS) return
        val bb = buffer.duplicate().order(ByteOrder.nativeOrder())
        val bytesPerSample = if (encoding == C.ENCODING_PCM_FLOAT) 4 else 2
        val bytesPerFrame = channelCount * bytesPerSample
        while (bb.remaining() >= bytesPerFrame && windowCount < IntroFingerprint.MAX_WINDOWS) {
            var sum = 0.0
            for (c in 0 until channelCount) {
                sum += if (encoding == C.ENCODING_PCM_FLOAT) bb.getFloat().toDouble()
                else bb.getShort().toDouble() / 32768.0
            }
            val sample = sum / channelCount
            sumSquares += sample * sample
            val negative = sample < 0.0
            if (samplesInWindow > 0 && negative != lastNegative) zeroCrossings++
            lastNegative = negative
            samplesInWindow++
            sawAudio = true
            if (samplesInWindow >= samplesPerWindow) {
                val rms = Math.sqrt(sumSquares / samplesInWindow)
                val zcr = zeroCrossings.toDouble() / samplesInWindow
                val off = windowCount * IntroFingerprint.BYTES_PER_WINDOW
                fingerprint[off] = IntroFingerprint.energyLevel(rms).toByte()
                fingerprint[off + 1] = IntroFingerprint.zeroCrossingBucket(zcr).toByte()
                windowCount++
                resetWindow()
            }
        }
    }
}
