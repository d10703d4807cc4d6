package de.mireria.iptvplayer.data.parser

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Auslagerung der Programmbeschreibungen einer Playlist in EINE Datei: eine
 * Beschreibung kostet erst dann E/A, wenn sie gelesen wird.
 *
 * Format: je Eintrag 2 Byte Länge (big endian) und die UTF-8-Bytes des Textes;
 * die Stelle eines Eintrags ist der Offset seines Längenfelds.
 *
 * Schreiben: `schreiber` schreibt sequenziell und gibt pro Beschreibung die
 * Stelle zurück; `lesbar` liefert schon während des Schreibens einen Lese-Store
 * auf dieselbe Datei; `fertig` schließt den Schreiber und liefert den Lese-Store.
 */
class EpgDescriptionStore private constructor(val file: File) {
    /** Lesezugriff, beim ersten [lies] geöffnet. */
    private var raf: RandomAccessFile? = null

    /** Beschreibung an [stelle] lesen — null bei ungültiger Stelle oder Lesefehler. */
    @Synchronized
    fun lies(stelle: Int): String? {
        // KEINE (-1) lands here, so a missing description costs no I/O.
        if (stelle < 0) return null
        return try {
            // The reader is kept open across calls. @Synchronized is needed because seek and read
            // share one file pointer.
            val datei = raf ?: RandomAccessFile(file, "r").also { raf = it }
            datei.seek(stelle.toLong())
            val hoch = datei.read()
            val niedrig = datei.read()
            if (hoch < 0 || niedrig < 0) return null
            // Big-endian length. Example: bytes 0x01,0x2C give 300.
            val laenge = (hoch shl 8) or niedrig
            // Length 0 is never written, because schreibe rejects empty text, so 0 marks an
            // invalid offset.
            if (laenge <= 0) return null
            val bytes = ByteArray(laenge)
            datei.readFully(bytes)
            // Uses the platform default charset, which must match toByteArray in schreibe.
            String(bytes)
        } catch (_: Exception) {
            null
        }
    }

    /** Schließt den Lesezugriff; ein späteres [lies] öffnet ihn neu. */
    @Synchronized
    fun schliessen() {
        runCatching { raf?.close() }
        raf = null
    }

    /** Schließt den Lesezugriff und löscht die Datei. */
    @Synchronized
    fun verwerfen() {
        runCatching { raf?.close() }
        raf = null
        runCatching { file.delete() }
    }

    companion object {
        /** Stelle für "keine Beschreibung". */
        const val KEINE = -1

        /** Ordner der Beschreibungsdateien unter `filesDir`, wird bei Bedarf angelegt. */
        fun ordner(filesDir: File): File = File(filesDir, "epg_desc").apply { mkdirs() }

        /** Neuer Schreiber für die Datei `desc_<kennung>.bin` in [ordner]. */
        fun schreiber(ordner: File, kennung: String): Schreiber =
            Schreiber(File(ordner, "desc_$kennung.bin"))

        /** Vorhandenen Store zum [file] öffnen — null, wenn er fehlt. */
        fun oeffnen(file: File): EpgDescriptionStore? =
            if (file.isFile) EpgDescriptionStore(file) else null
    }

    class Schreiber(private val file: File) {
        /**
         * Offsets are Int, so together with 2-byte lengths the file may grow only up to
         * Int.MAX_VALUE bytes.
         */
        private var position = 0
        private val out = BufferedOutputStream(FileOutputStream(file), 64 * 1024)
        private var kaputt = false
        /** Beim ersten [lesbar] angelegter Lese-Store, danach wiederverwendet. */
        private var leser: EpgDescriptionStore? = null

        /** Hängt eine Beschreibung an und liefert ihre Stelle — [KEINE] für leere/
         *  zu lange Texte (> 65535 B passt nicht ins 2-Byte-Längenfeld) oder nachdem
         *  ein Schreibfehler den Schreiber dauerhaft unbrauchbar machte: alle folgenden
         *  Programme sollen klar keine Beschreibung haben statt falsche Stellen zu zeigen. */
        @Synchronized
        fun schreibe(text: String?): Int {
            if (text.isNullOrEmpty() || kaputt) return KEINE
            // The length check below is on encoded bytes, not chars.
            val bytes = text.toByteArray()
            if (bytes.size > 0xFFFF) return KEINE
            return try {
                // The offset is taken before writing, so it points at the length field.
                val stelle = position
                // High byte first. Example: 300 gives 0x01 then 0x2C.
                out.write(bytes.size ushr 8 and 0xFF)
                out.write(bytes.size and 0xFF)
                out.write(bytes)
                // Advanced only after a successful write. After a failure kaputt blocks every
                // later offset, since the buffer's state is unknown.
                position += 2 + bytes.size
                stelle
            } catch (_: Exception) { kaputt = true; KEINE }
        }

        /**
         * Flusht den Schreiber und liefert einen Lese-Store auf dieselbe Datei,
         * der schon während des Schreibens lesen kann; weitere Aufrufe liefern
         * denselben Store.
         */
        @Synchronized
        fun lesbar(): EpgDescriptionStore {
            // The flush makes buffered entries visible to the reader. Offsets returned after this
            // call need another lesbar before reading.
            runCatching { out.flush() }
            return leser ?: EpgDescriptionStore(file).also { leser = it }
        }

        /** Schließt den Schreiber und liefert den neuen Lese-Store. */
        fun fertig(): EpgDescriptionStore {
            // Closing also flushes. The explicit flush runs first so a failing close does not lose
            // the buffered data.
            runCatching { out.flush() }
            runCatching { out.close() }
            return EpgDescriptionStore(file)
        }
    }
}
