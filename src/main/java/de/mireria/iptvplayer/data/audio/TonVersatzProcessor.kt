package de.mireria.iptvplayer.data.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor

import java.nio.ByteBuffer

import kotlin.math.abs
import kotlin.math.min

/**
 * Hält den Ton um einen einstellbaren Versatz ([setzeVersatzMs], ±500 ms) gegen das Bild
 * verschoben. Verzögert wird über einen Ringpuffer, vorgezogen durch Verwerfen von Eingabe
 * ([schuld]); die Aufteilung bestimmt [Versatzrechnung].
 *
 * Bearbeitet werden nur PCM 16 Bit und PCM Float; alle anderen Formate laufen unverändert durch.
 */
class TonVersatzProcessor : BaseAudioProcessor() {

    /** Zielversatz in ms. */
    @Volatile private var versatzMs: Int = 0

    /** Beim nächsten [onFlush] vollständig neu ansetzen. */
    @Volatile private var neuAnsetzenGewuenscht: Boolean = false

    // Format der laufenden Konfiguration.
    private var anwendbar = false
    private var bytesProFrame = 0
    private var bytesProSekunde = 0

    /** Ringpuffer; belegt sind die ersten [ringBytes] Bytes. */
    private var ring = ByteArray(0)
    private var ringBytes = 0           // belegte Größe des Rings
    private var ringPos = 0             // Lese-/Schreibmarke im Ring
    private var eingeschoben = 0        // eingeschobene Stille in Bytes
    private var verschluckt = 0         // verworfene Bytes
    private var schuld = 0              // noch zu verwerfende Eingabe in Bytes
    private var ausgeraeumt = false

    /**
     * Stellt den Zielversatz (ms, vorzeichenbehaftet), begrenzt auf ±500 ms. Wirksam wird er
     * beim nächsten [queueInput] oder [onFlush].
     */
    fun setzeVersatzMs(ms: Int) {
        versatzMs = ms.coerceIn(MIN_VERSATZ_MS, MAX_VERSATZ_MS)
    }

    /** Lässt das nächste [onFlush] Ring und Zähler zurücksetzen, auch nach einem Stromende. */
    fun neuAnsetzen() {
        neuAnsetzenGewuenscht = true
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat):
        AudioProcessor.AudioFormat {
        // Nur PCM 16 Bit und PCM Float werden bearbeitet.
        anwendbar = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT ||
            inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        if (!anwendbar) return inputAudioFormat
        bytesProFrame = inputAudioFormat.bytesPerFrame
        bytesProSekunde = inputAudioFormat.sampleRate * bytesProFrame
        if (bytesProFrame <= 0 || bytesProSekunde <= 0) {
            anwendbar = false
            return inputAudioFormat
        }
        // Ring groß genug für den höchsten Versatz anlegen.
        val hoechstens = bytesFuer(MAX_VERSATZ_MS) * 2
        if (ring.size < hoechstens) {
            verwerfeRing()
            ring = ByteArray(hoechstens)
        }
        return inputAudioFormat
    }

    override fun isActive(): Boolean = anwendbar

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return

        if (!anwendbar) {
            // Nicht bearbeitbares Format: unverändert durchreichen.
            replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer).flip()
            return
        }

        // 1) Ring an den Zielversatz anpassen.
        abgleich(bytesFuer(versatzMs))

        // 2) Ausstehende Schuld durch Überspringen ganzer Frames der Eingabe begleichen.
        if (schuld > 0) {
            val gekappt = min(schuld, inputBuffer.remaining())
            val zahlbar = gekappt - (gekappt % bytesProFrame) // nur ganze Frames
            if (zahlbar > 0) {
                inputBuffer.position(inputBuffer.position() + zahlbar)
                schuld -= zahlbar
                verschluckt += zahlbar
            }
        }

        // 3) Über den Ring ausgeben: alter Ringinhalt hinaus, neue Eingabe hinein.
        val zufuehren = inputBuffer.remaining()
        if (zufuehren == 0) return
        val puff = replaceOutputBuffer(zufuehren)
        if (ringBytes == 0) {
            // Kein Ring: direkt durchreichen.
            puff.put(inputBuffer).flip()
            return
        }
        if (zufuehren <= ringBytes) {
            // Eingabe passt in den Ring: stückweise tauschen.
            var gegeben = 0
            while (gegeben < zufuehren) {
                val stueck = min(zufuehren - gegeben, ringBytes - ringPos)
                puff.put(ring, ringPos, stueck)   // alter Inhalt hinaus
                inputBuffer.get(ring, ringPos, stueck) // neue Eingabe hinein
                ringPos = (ringPos + stueck) % ringBytes
                gegeben += stueck
            }
        } else {
            // Eingabe größer als der Ring: erst den ganzen Ring ausgeben, dann den vorderen Teil
            // der Eingabe durchreichen und den Rest in den Ring legen.
            var abgespuelt = 0
            while (abgespuelt < ringBytes) {
                val stueck = min(ringBytes - abgespuelt, ringBytes - ringPos)
                puff.put(ring, ringPos, stueck)
                ringPos = (ringPos + stueck) % ringBytes
                abgespuelt += stueck
            }
            val alteGrenze = inputBuffer.limit()
            inputBuffer.limit(inputBuffer.position() + (zufuehren - ringBytes))
            puff.put(inputBuffer)
            inputBuffer.limit(alteGrenze)
            inputBuffer.get(ring, 0, ringBytes)
            ringPos = 0
        }
        puff.flip()
    }

    override fun onQueueEndOfStream() {
        // Am Stromende den Ring verwerfen.
        verwerfeRing()
        ausgeraeumt = true
    }

    override fun onFlush() {
        // Nach einem Stromende bleibt der Ausgleich erhalten; sonst oder auf Wunsch wird neu angesetzt.
        val neuAnsetzen = !ausgeraeumt || neuAnsetzenGewuenscht
        ausgeraeumt = false
        neuAnsetzenGewuenscht = false
        if (neuAnsetzen) {
            ringBytes = 0; ringPos = 0; eingeschoben = 0; verschluckt = 0; schuld = 0
        } else {
            // nur den Ring verwerfen
            verwerfeRing()
        }
        // Ring gleich wieder auf den Zielversatz bringen.
        if (anwendbar) abgleich(bytesFuer(versatzMs))
    }

    override fun onReset() {
        // Alles auf Anfang; das Format kommt mit dem nächsten onConfigure.
        anwendbar = false
        ring = ByteArray(0)
        ringBytes = 0; ringPos = 0; eingeschoben = 0; verschluckt = 0; schuld = 0
        ausgeraeumt = false; neuAnsetzenGewuenscht = false
        bytesProFrame = 0; bytesProSekunde = 0
    }

    // ----------------------------------------------------------------------------------------
    // Intern
    // ----------------------------------------------------------------------------------------

    /** Wirft den noch nicht ausgegebenen Ringinhalt weg und verbucht ihn als verschluckt. */
    private fun verwerfeRing() {
        if (ringBytes <= 0) return
        verschluckt += ringBytes
        ringBytes = 0
        ringPos = 0
    }

    /**
     * Gleicht Ring, eingeschobene Stille, verschluckte Bytes und Schuld an den Zielversatz
     * [ziel] (Bytes) an.
     */
    private fun abgleich(ziel: Int) {
        // Eingeschobenes und Verschlucktes heben sich gegenseitig auf.
        val gemein = min(eingeschoben, verschluckt)
        eingeschoben -= gemein; verschluckt -= gemein
        val schritt = Versatzrechnung.abgleichen(ringBytes, eingeschoben, verschluckt, schuld, ziel)
        schuld = schritt.schuld
        eingeschoben += schritt.mehrStille
        verschluckt += schritt.mehrWeg
        ringAuf(schritt.ringBytes)
    }

    /** Stellt die belegte Größe des Rings auf [neu] Bytes, höchstens auf seine Kapazität; [Ringversatz] rückt den Inhalt zurecht. */
    private fun ringAuf(neu: Int) {
        val gedeckelt = neu.coerceIn(0, ring.size)
        if (gedeckelt == ringBytes) return
        ringPos = Ringversatz.ausrichten(ring, ringPos, ringBytes, gedeckelt)
        ringBytes = gedeckelt
    }

    /** Versatz in ms als Bytes, auf ganze Frames abgerundet; das Vorzeichen bleibt erhalten. 0 ohne gültiges Format. */
    private fun bytesFuer(ms: Int): Int {
        if (bytesProFrame <= 0 || bytesProSekunde <= 0) return 0
        val begrenzt = ms.coerceIn(MIN_VERSATZ_MS, MAX_VERSATZ_MS)
        val roh = bytesProSekunde.toLong() * abs(begrenzt) / 1000
        val gerundet = (roh - (roh % bytesProFrame)).toInt() // ganze Frames
        return if (begrenzt < 0) -gerundet else gerundet
    }

    companion object {
        /** Obere Grenze des Versatzes (ms). */
        const val MAX_VERSATZ_MS = 500
        /** Untere Grenze des Versatzes (ms). */
        const val MIN_VERSATZ_MS = -500
        /** Schrittweite der Einstellung (ms). */
        const val SCHRITT_MS = 25
    }
}
