/*
 * STAND-IN (stubs/) media of the IPTV provider, made here instead of fetched: a tone as a 16-bit
 * PCM WAV for films (as long as their data says), episodes and catch-up (2 s), and an endless MPEG-TS of silent MPEG-1 Layer II
 * frames for live channels (MPEG-TS, because the app's timeshift cuts the live stream at its PATs).
 */
package stubs

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object Medium {
    private val waves = java.util.concurrent.ConcurrentHashMap<Int, ByteArray>()

    /** A tone of [seconds] as WAV (a film's length comes from its data; all else lasts 2 s). */
    fun wav(seconds: Int = 2): ByteArray = waves.getOrPut(seconds) {
        val rate = 8_000
        val n = rate * seconds
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(2 * rate).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * n)
        for (i in 0 until n) b.putShort((sin(2 * PI * 440 * i / rate) * 8_000).toInt().toShort())
        b.array()
    }

    private const val FRAME = 384 // 128 kbit/s at 48 kHz: 1152 samples, 24 ms, 2160 ticks of 90 kHz
    private const val FRAMES = 4 // per PES packet, 96 ms
    private val pat = section(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00)
    private val pmt = section(
        0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00,
        0x03, 0xE1, 0x00, 0xF0, 0x00, // MPEG-1 audio on PID 0x100
    )

    /** Writes the live stream until the reader hangs up: 4 s at once, then in real time. */
    fun live(out: OutputStream) {
        val cc = IntArray(0x2000)
        val start = now()
        var pts = start * 90 % (1L shl 33)
        var n = 0L
        while (true) {
            packets(out, cc, 0, byteArrayOf(0) + pat)
            packets(out, cc, 0x1000, byteArrayOf(0) + pmt)
            val pes = ByteArray(14 + FRAMES * FRAME)
            val laenge = pes.size - 6
            val kopf = intArrayOf(
                0, 0, 1, 0xC0, laenge shr 8, laenge and 0xFF, 0x80, 0x80, 5,
                0x21 or ((pts shr 29).toInt() and 0x0E), (pts shr 22).toInt() and 0xFF,
                ((pts shr 14).toInt() and 0xFE) or 1, (pts shr 7).toInt() and 0xFF, ((pts shl 1).toInt() and 0xFE) or 1,
            )
            kopf.forEachIndexed { i, v -> pes[i] = v.toByte() }
            for (f in 0 until FRAMES) { // header of a silent mono frame; all bit allocations 0
                intArrayOf(0xFF, 0xFD, 0x84, 0xC0).forEachIndexed { i, v -> pes[14 + f * FRAME + i] = v.toByte() }
            }
            packets(out, cc, 0x100, pes)
            out.flush()
            pts = (pts + FRAMES * 2160) % (1L shl 33)
            val warten = start + (++n - 42) * 96 - now()
            if (warten > 0) Thread.sleep(warten)
        }
    }

    /** Cuts [data] into 188-byte TS packets; the last one is filled up by an adaptation field. */
    private fun packets(out: OutputStream, cc: IntArray, pid: Int, data: ByteArray) {
        var pos = 0
        while (pos < data.size) {
            val n = minOf(184, data.size - pos)
            val p = ByteArray(188) { 0xFF.toByte() }
            val fuell = 184 - n
            p[0] = 0x47
            p[1] = ((if (pos == 0) 0x40 else 0) or (pid shr 8)).toByte()
            p[2] = pid.toByte()
            p[3] = ((if (fuell > 0) 0x30 else 0x10) or (cc[pid]++ and 15)).toByte()
            if (fuell > 0) p[4] = (fuell - 1).toByte()
            if (fuell > 1) p[5] = 0
            System.arraycopy(data, pos, p, 4 + fuell, n)
            out.write(p)
            pos += n
        }
    }

    /** A PSI section with its MPEG CRC-32 appended. */
    private fun section(vararg b: Int): ByteArray {
        var crc = -1
        for (v in b) {
            crc = crc xor (v shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return (b.toList() + listOf(crc ushr 24, crc ushr 16, crc ushr 8, crc)).map { it.toByte() }.toByteArray()
    }
}
