/*
 * Wraps an AVI extractor so that, on the first read, it peeks at up to KOPF_FENSTER bytes of the
 * RIFF header. If the movi list claims to end past the file length, it builds 4-byte little-endian
 * patches for the movi size field and the avih flags. FlickEingabe writes those patches into every
 * buffer the real extractor reads or peeks, so the file itself stays untouched.
 * SchluesselbildRettung sits between the real extractor and its ExtractorOutput and forces a
 * keyframe flag onto audio and video tracks that go too long without one. init must run before
 * read; seek resets the keyframe counters but not the patches.
 */
package de.mireria.iptvplayer.data.media

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SniffFailure
import androidx.media3.extractor.TrackOutput
import java.io.IOException

/**
 * Hülle um einen AVI-Extraktor, die Widersprüche im AVI-Kopf in den Bytes rückt,
 * die der echte Extraktor zu lesen bekommt.
 *
 * Behauptet die `movi`-Liste ein Ende hinter dem Dateiende, wird
 *
 *  - die **Listen-Größe** auf die tatsächlich vorhandene Länge gesetzt (sofern sie
 *    in ein vorzeichenbehaftetes 32-Bit-Feld passt);
 *  - das **Verzeichnis-Kennzeichen** im `avih` gelöscht.
 *
 * Zusätzlich wird in Video- und Tonspuren das erste Bild nach
 * [OHNE_SCHLUESSELBILD_GRENZE] Bildern ohne Schlüsselbild als Schlüsselbild markiert.
 */
class GeflickterAviLeser(private val echt: Extractor) : Extractor {
    // Die Hülle wird nur für eine neue Eingabe neu angelegt.
    private var letzteEingabe: ExtractorInput? = null
    private var huelle: ExtractorInput? = null

    // Ist der Kopf nicht lesbar, wird die Untersuchung beim nächsten read()
    // wiederholt, höchstens UNTERSUCHUNGS_VERSUCHE-mal.
    private var kopfUntersucht = false
    private var untersuchungsVersuche = 0

    /**
     * Set in init(); while it is still null, seek() only forwards to the real extractor.
     */
    private var rettung: SchluesselbildRettung? = null
    /**
     * Empty means pass-through: read() hands the untouched input to the real extractor. It is
     * filled once, by the first completed header check, and never changed afterwards.
     */
    private var flicken: List<Flicken> = emptyList()

    /** Was der Kopfcheck herausgefunden hat. */
    var befund: String = "noch nicht untersucht"
        private set

    /**
     * Sniffing goes straight to the real extractor on unpatched bytes; the header check only
     * happens later, in read().
     */
    override fun sniff(input: ExtractorInput): Boolean = echt.sniff(input)

    override fun getSniffFailureDetails(): List<SniffFailure> = echt.sniffFailureDetails

    override fun getUnderlyingImplementation(): Extractor = echt.underlyingImplementation

    /**
     * Must run before read(): the real extractor receives the SchluesselbildRettung instead of the
     * output, so every track it creates passes through it.
     */
    override fun init(output: ExtractorOutput) {
        val r = SchluesselbildRettung(output)
        rettung = r
        echt.init(r)
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        if (!kopfUntersucht) {
            val ergebnis = untersucheKopf(input)
            // null means the header peek threw an IOException; an empty list means the check
            // finished and nothing needs patching.
            if (ergebnis == null) {
                // Kopf noch nicht lesbar: beim nächsten read() erneut versuchen,
                // nach drei Fehlschlägen nicht mehr.
                untersuchungsVersuche += 1
                if (untersuchungsVersuche >= UNTERSUCHUNGS_VERSUCHE) kopfUntersucht = true
                // Until then nothing is read, so the next check still starts at position 0.
                if (!kopfUntersucht) return Extractor.RESULT_CONTINUE
                // On the last allowed failure the real extractor parses the unpatched bytes from
                // now on.
                return echt.read(input, seekPosition)
            }
            kopfUntersucht = true
            flicken = ergebnis
        }
        if (flicken.isEmpty()) return echt.read(input, seekPosition)
        // Identity comparison: a new wrapper is built only when a different ExtractorInput object
        // arrives; the patch list itself is reused.
        if (letzteEingabe !== input) {
            letzteEingabe = input
            huelle = FlickEingabe(input, flicken)
        }
        // huelle is non-null here because the branch above sets it whenever letzteEingabe changes.
        return echt.read(huelle!!, seekPosition)
    }

    /**
     * The header patches stay in place; FlickEingabe places them by absolute file offset, so they
     * still apply after the jump.
     */
    override fun seek(position: Long, timeUs: Long) {
        // Nach einem Sprung beginnt die Schlüsselbild-Zählung jeder Spur von vorn.
        rettung?.vonVorn()
        echt.seek(position, timeUs)
    }

    override fun release() = echt.release()

    /**
     * Returns the patch list, an empty list when the file should stay unchanged, or null when the
     * header could not be peeked yet. It walks the top-level RIFF chunks to find hdrl (for the
     * avih flags) and the movi list header, then compares the declared movi end with the file
     * length.
     */
    private fun untersucheKopf(input: ExtractorInput): List<Flicken>? {
        // Chunk offsets below are measured from the start of the peeked window, so they only match
        // file offsets when peeking starts at position 0.
        if (input.position != 0L) {
            befund = "nicht am Dateianfang begonnen - unveraendert gelassen"
            return emptyList()
        }
        val dateiLaenge = input.length
        // Without a file length the true movi size cannot be computed.
        if (dateiLaenge == C.LENGTH_UNSET.toLong()) {
            befund = "Dateilaenge unbekannt - unveraendert gelassen"
            return emptyList()
        }

        // Den Kopf anspähen, ohne den Lesezeiger anzurühren: peek() bedient sich
        // aus dem schon gepufferten Bereich, read() ginge in die Lesung über und
        // nähme dem echten Extraktor die gepufferten Daten.
        val kopf = try {
            spaeheKopf(input)
        } catch (e: IOException) {
            befund = "Kopf nicht lesbar (${e.javaClass.simpleName}) - neuer Versuch"
            return null // erneuter Versuch beim nächsten read()
        }
        // kennung() returns an empty string past the buffer end, so a window that is too short
        // also ends up here.
        if (kopf.size < 32 || kennung(kopf, 0) != "RIFF" || kennung(kopf, 8) != "AVI ") {
            befund = "kein RIFF/AVI-Kopf - unveraendert gelassen"
            return emptyList()
        }

        var moviListeStelle = -1L
        var moviLaenge = 0L
        var avihFlaggenStelle = -1
        var avihFlaggen = 0L
        // Starts after the 12-byte RIFF header (id, size, form type). Offsets are Long because a
        // chunk size up to 0xFFFFFFFF plus the offset can exceed Int.
        var off = 12L
        // The walk stops at the end of the window; a movi header beyond the first KOPF_FENSTER
        // bytes is never found.
        while (off + 8 <= kopf.size) {
            val id = kennung(kopf, off.toInt())
            val groesse = ganzzahl(kopf, off.toInt() + 4)
            if (id == "LIST" && off + 12 <= kopf.size) {
                when (kennung(kopf, off.toInt() + 8)) {
                    "movi" -> {
                        moviListeStelle = off
                        moviLaenge = groesse
                        // The movi contents are not needed; its header alone gives the declared
                        // size.
                        break
                    }
                    "hdrl" -> {
                        // The avih search is clipped to the peeked window even if hdrl declares a
                        // larger size.
                        val bis = minOf(kopf.size.toLong(), off + 8 + groesse).toInt()
                        val avih = findeAvih(kopf, off.toInt() + 12, bis)
                        if (avih >= 0) {
                            avihFlaggenStelle = avih + 8 + 12  // dwFlags: 12 Byte in den avih-Daten
                            avihFlaggen = ganzzahl(kopf, avihFlaggenStelle)
                        }
                    }
                }
            }
            // Example: a chunk of size 5 at offset 12 moves off to 12 + 8 + 5 + 1 = 26. A size of
            // 0 still advances by 8, so the loop always ends.
            off += 8 + groesse + (groesse and 1L)  // Listen sind auf 2 Byte aufgefüllt
        }

        if (moviListeStelle < 0) {
            befund = "kein movi-Block im Kopf gefunden - unveraendert gelassen"
            return emptyList()
        }

        // Example: a movi list at 2048 declaring 1,000,000 bytes ends at 2048 + 8 + 1,000,000 =
        // 1,002,056.
        val erklaertesEnde = moviListeStelle + 8 + moviLaenge
        // The header counts as sound only if at least 8 bytes remain after the declared end.
        if (erklaertesEnde + 8 <= dateiLaenge) {
            befund = "Kopf in Ordnung (movi endet bei ${erklaertesEnde}, Datei bei ${dateiLaenge})"
            return emptyList()
        }

        // Die movi-Liste reicht höchstens bis zum Dateiende.
        val stuecke = mutableListOf<Flicken>()
        val getan = mutableListOf<String>()
        // Continuing the example with a 500,000-byte file: 500,000 − 2048 − 8 = 497,944, which
        // replaces the size field at offset 2052.
        val echteLaenge = dateiLaenge - moviListeStelle - 8
        // Only lengths from 5 to 0x7FFFFFFF are written; outside that range the size stays as
        // declared and only the flag patch may apply.
        val passtInsFeld = echteLaenge in 5L..0x7FFF_FFFFL
        if (echteLaenge != moviLaenge && passtInsFeld) {
            stuecke += Flicken(moviListeStelle + 4, echteLaenge)
            getan += "Laenge auf $echteLaenge gesetzt"
        } else if (echteLaenge != moviLaenge) {
            getan += "Laenge NICHT gerueckt ($echteLaenge passt nicht in ein vorzeichenbehaftetes 32-Bit-Feld)"
        }
        // Infix and binds tighter than !=, so this tests the HASINDEX bit. The patch clears only
        // that bit, e.g. flags 0x910 become 0x900.
        if (avihFlaggenStelle >= 0 && avihFlaggen and AVIF_HASINDEX != 0L) {
            stuecke += Flicken(avihFlaggenStelle.toLong(), avihFlaggen and AVIF_HASINDEX.inv())
            getan += "Verzeichnis-Kennzeichen geloescht"
        }
        befund = "movi behauptet Ende bei ${erklaertesEnde}, " +
            "Datei endet bei ${dateiLaenge} - " +
            (if (getan.isEmpty()) "nichts zu ruecken" else getan.joinToString(", "))
        return stuecke
    }

    /**
     * Peeks in a loop because peek() may return fewer bytes than requested; a file shorter than
     * the window yields a trimmed array. The finally block also runs when peek throws.
     */
    private fun spaeheKopf(input: ExtractorInput): ByteArray {
        // Höchstens KOPF_FENSTER Bytes anspähen; die Peek-Position wird danach
        // zurückgesetzt, der Lesezeiger bleibt unberührt.
        input.resetPeekPosition()
        val puffer = ByteArray(KOPF_FENSTER)
        var n = 0
        try {
            while (n < puffer.size) {
                val gelesen = input.peek(puffer, n, puffer.size - n)
                if (gelesen == C.RESULT_END_OF_INPUT) break
                n += gelesen
            }
        } finally {
            input.resetPeekPosition()
        }
        return if (n == puffer.size) puffer else puffer.copyOf(n)
    }

    /**
     * Walks the sub-chunks between von and bis and returns the offset of the avih chunk header, or
     * -1; the caller reads the flags 8 + 12 bytes past that offset.
     */
    private fun findeAvih(kopf: ByteArray, von: Int, bis: Int): Int {
        var off = von.toLong()
        while (off + 8 <= bis) {
            if (kennung(kopf, off.toInt()) == "avih") return off.toInt()
            val groesse = ganzzahl(kopf, off.toInt() + 4)
            off += 8 + groesse + (groesse and 1L)
        }
        return -1
    }

    /** Vier-Zeichen-Kennung ab [i], leer hinter dem Pufferende. */
    private fun kennung(b: ByteArray, i: Int): String =
        if (i + 4 > b.size) "" else String(b, i, 4, Charsets.ISO_8859_1)

    /** Vorzeichenlose 32-Bit-Zahl (Little Endian) ab [i], 0 außerhalb des Puffers. */
    private fun ganzzahl(b: ByteArray, i: Int): Long =
        if (i >= 0 && i + 4 <= b.size) {
            (b[i].toLong() and 0xFF) or
                ((b[i + 1].toLong() and 0xFF) shl 8) or
                ((b[i + 2].toLong() and 0xFF) shl 16) or
                ((b[i + 3].toLong() and 0xFF) shl 24)
        } else {
            0L
        }

    /** Reicht alles an die echte Eingabe weiter und schreibt die Flicken in gelesene und angespähte Bytes. */
    private class FlickEingabe(
        private val echt: ExtractorInput,
        private val flicken: List<Flicken>,
    ) : ExtractorInput by echt {
        /**
         * Overwrites each patch byte whose file offset falls in [abStelle, abStelle + laenge).
         * Example: a patch at 2052 and a 4-byte read starting at 2050 put the patch's bytes 0 and
         * 1 into buffer positions offset+2 and offset+3, so a field split across reads still comes
         * out patched.
         */
        private fun flicke(puffer: ByteArray, offset: Int, laenge: Int, abStelle: Long) {
            for (f in flicken) {
                for (i in 0 until 4) {
                    val stelle = f.stelle + i
                    if (stelle in abStelle until abStelle + laenge) {
                        puffer[offset + (stelle - abStelle).toInt()] = f.bytes[i]
                    }
                }
            }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // The position must be taken before the call because read() advances it.
            val vorher = echt.position
            val n = echt.read(buffer, offset, length)
            // No patching on 0 or on C.RESULT_END_OF_INPUT, which is negative.
            if (n > 0) flicke(buffer, offset, n, vorher)
            return n
        }

        override fun readFully(
            target: ByteArray,
            offset: Int,
            length: Int,
            allowEndOfInput: Boolean,
        ): Boolean {
            val vorher = echt.position
            val da = echt.readFully(target, offset, length, allowEndOfInput)
            // false means the input ended before any byte was read, so there is nothing to patch.
            if (da) flicke(target, offset, length, vorher)
            return da
        }

        override fun readFully(target: ByteArray, offset: Int, length: Int) {
            val vorher = echt.position
            echt.readFully(target, offset, length)
            flicke(target, offset, length, vorher)
        }

        override fun peek(target: ByteArray, offset: Int, length: Int): Int {
            // Peeked bytes are placed by peekPosition rather than position, since a peek continues
            // wherever earlier peeks left off.
            val vorher = echt.peekPosition
            val n = echt.peek(target, offset, length)
            if (n > 0) flicke(target, offset, n, vorher)
            return n
        }

        override fun peekFully(
            target: ByteArray,
            offset: Int,
            length: Int,
            allowEndOfInput: Boolean,
        ): Boolean {
            val vorher = echt.peekPosition
            val da = echt.peekFully(target, offset, length, allowEndOfInput)
            if (da) flicke(target, offset, length, vorher)
            return da
        }

        override fun peekFully(target: ByteArray, offset: Int, length: Int) {
            val vorher = echt.peekPosition
            echt.peekFully(target, offset, length)
            flicke(target, offset, length, vorher)
        }
    }

    /**
     * bytes holds the low 32 bits of wert in little-endian order, e.g. 0x12345678 gives 78 56 34
     * 12; higher bits are dropped.
     */
    private data class Flicken(val stelle: Long, val wert: Long) {
        val bytes: ByteArray = byteArrayOf(
            (wert and 0xFF).toByte(),
            ((wert shr 8) and 0xFF).toByte(),
            ((wert shr 16) and 0xFF).toByte(),
            ((wert shr 24) and 0xFF).toByte(),
        )
    }

    /**
     * Markiert in Video- und Tonspuren ein Bild als Schlüsselbild, wenn nach
     * [OHNE_SCHLUESSELBILD_GRENZE] Bildern noch keines gemeldet wurde.
     */
    private class SchluesselbildRettung(private val echt: ExtractorOutput) : ExtractorOutput {
        private val gerettete = mutableListOf<GeretteteSpur>()

        /**
         * Only video and audio tracks are wrapped and remembered for vonVorn(); other track types
         * get the real TrackOutput directly.
         */
        override fun track(id: Int, type: Int): TrackOutput {
            val spur = echt.track(id, type)
            if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) return spur
            val gerettet = GeretteteSpur(spur)
            gerettete += gerettet
            return gerettet
        }

        override fun endTracks() = echt.endTracks()

        override fun seekMap(seekMap: SeekMap) = echt.seekMap(seekMap)

        fun vonVorn() {
            for (spur in gerettete) spur.vonVorn()
        }

        /**
         * Counts samples without the key-frame flag until the first real keyframe. With the limit
         * of 50, the 51st unflagged sample in a row gets the flag forced on. After either case,
         * erledigt stops all counting until vonVorn().
         */
        private class GeretteteSpur(private val echt: TrackOutput) : TrackOutput {
            private var erledigt = false
            private var ohneSchluesselbild = 0

            fun vonVorn() {
                ohneSchluesselbild = 0
                erledigt = false
            }

            override fun sampleMetadata(
                timeUs: Long,
                flags: Int,
                size: Int,
                offset: Int,
                cryptoData: TrackOutput.CryptoData?,
            ) {
                var kennzeichen = flags
                if (!erledigt) {
                    if ((flags and C.BUFFER_FLAG_KEY_FRAME) != 0) {
                        erledigt = true
                    } else {
                        ohneSchluesselbild++
                        if (ohneSchluesselbild > OHNE_SCHLUESSELBILD_GRENZE) {
                            kennzeichen = flags or C.BUFFER_FLAG_KEY_FRAME
                            erledigt = true
                        }
                    }
                }
                // Only the flags may change; timestamp, size, offset and crypto data pass through
                // as given.
                echt.sampleMetadata(timeUs, kennzeichen, size, offset, cryptoData)
            }

            override fun format(format: Format) = echt.format(format)

            override fun sampleData(
                input: DataReader,
                length: Int,
                allowEndOfInput: Boolean,
                sampleDataPart: Int,
            ): Int = echt.sampleData(input, length, allowEndOfInput, sampleDataPart)

            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) =
                echt.sampleData(data, length, sampleDataPart)
        }
    }

    companion object {
        /** avih-Flagge „Verzeichnis vorhanden". */
        private const val AVIF_HASINDEX = 0x10L

        /**
         * A 64 KiB header window; chunks starting past it are not examined.
         */
        private const val KOPF_FENSTER = 64 * 1024
        const val OHNE_SCHLUESSELBILD_GRENZE = 50
        private const val UNTERSUCHUNGS_VERSUCHE = 3
    }
}
