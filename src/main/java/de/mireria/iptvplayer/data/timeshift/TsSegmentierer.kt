/*
 * Cuts a continuous MPEG-TS stream into pieces that each begin at a PAT packet. verarbeite takes
 * chunks of any size, skips ahead to sync bytes and carries a partial packet over to the next call
 * in rest; paket drops packets before the first PAT and calls neuesStueck before writing.
 */
package de.mireria.iptvplayer.data.timeshift

import java.io.FileNotFoundException
import java.io.IOException

/**
 * Teilt einen durchlaufenden MPEG-TS-Strom an PAT-Grenzen in Segmente.
 */
internal class TsSegmentierer(private val zielMs: Long = 4_000) {

    internal interface Ausgabe {
        @Throws(FileNotFoundException::class)
        fun neuesStueck()

        @Throws(IOException::class)
        fun schreibe(bytes: ByteArray, von: Int, laenge: Int)
    }

    private val rest = ByteArray(PAKET)
    private var restLaenge = 0

    private var hatStueck = false

    private var stueckSeit = -1L

    @Throws(IOException::class)
    fun verarbeite(daten: ByteArray, laenge: Int, jetzt: Long, aus: Ausgabe) {
        var pos = 0
        // Completes a packet that was split across calls; if this chunk is still too short, what
        // it has is held for the next call.
        if (restLaenge > 0) {
            val fehlt = PAKET - restLaenge
            val nimm = minOf(fehlt, laenge)
            System.arraycopy(daten, 0, rest, restLaenge, nimm)
            restLaenge += nimm
            pos = nimm
            if (restLaenge < PAKET) return
            paket(rest, 0, jetzt, aus)
            restLaenge = 0
        }

        while (pos < laenge) {
            if (daten[pos] != SYNC) {
                pos++
                continue
            }
            // For example, 100 bytes left in a 400-byte chunk are kept in rest, and the next call
            // takes the missing 88.
            if (laenge - pos < PAKET) {
                System.arraycopy(daten, pos, rest, 0, laenge - pos)
                restLaenge = laenge - pos
                return
            }
            paket(daten, pos, jetzt, aus)
            pos += PAKET
        }
    }

    @Throws(IOException::class)
    private fun paket(b: ByteArray, von: Int, jetzt: Long, aus: Ausgabe) {
        val pid = ((b[von + 1].toInt() and 0x1F) shl 8) or (b[von + 2].toInt() and 0xFF)
        val pusi = (b[von + 1].toInt() and 0x40) != 0
        val istPat = pid == 0 && pusi

        if (!hatStueck) {
            if (!istPat) return
            aus.neuesStueck()
            hatStueck = true
            stueckSeit = jetzt
        } else if (istPat && jetzt - stueckSeit >= zielMs) {
            aus.neuesStueck()
            stueckSeit = jetzt
        }
        aus.schreibe(b, von, PAKET)
    }

    companion object {
        const val PAKET = 188
        const val SYNC: Byte = 0x47
    }
}
