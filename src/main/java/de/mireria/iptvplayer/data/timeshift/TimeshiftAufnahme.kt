package de.mireria.iptvplayer.data.timeshift

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Nimmt einen Live-Transportstream auf, zerlegt ihn in Segmente und schreibt daraus eine
 * HLS-Wiedergabeliste in [ordner]. Ältere Segmente werden nach Zeitfenster ([MAX_MS]) und
 * freiem Speicher verworfen.
 */
class TimeshiftAufnahme(
    private val url: String,
    val ordner: File,
) {

    /** Ein aufgenommenes Segment; [bruchDavor]: vor ihm war der Strom unterbrochen. */
    data class Stueck(val nr: Int, val datei: File, val dauerMs: Long, val bruchDavor: Boolean)

    /** Letzter Aufnahmefehler, null solange keiner auftrat. */
    @Volatile
    var fehler: String? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val stuecke = ArrayDeque<Stueck>()

    /** Die HLS-Wiedergabeliste der Aufnahme. */
    val liste: File get() = File(ordner, "liste.m3u8")

    /** Summe der Dauer aller vorhandenen Segmente. */
    val aufgenommenMs: Long get() = synchronized(stuecke) { stuecke.sumOf { it.dauerMs } }

    val stueckZahl: Int get() = synchronized(stuecke) { stuecke.size }

    /** Startet die Aufnahme in einem frischen Ordner. */
    fun start() {
        // Old segment numbers would not match the new sequence, so the folder is cleared before
        // recording starts.
        ordner.deleteRecursively() // Neustart: alte Segmente weg (Zeitleiste frisch)
        ordner.mkdirs()
        job = scope.launch { schreiben() }
    }

    /** Stoppt die Aufnahme und löscht den Ordner. */
    fun beenden() {
        job?.cancel()
        // Cancelling the scope also ends the loop in schreiben, and the instance cannot be started
        // again afterwards.
        scope.cancel()
        runCatching { ordner.deleteRecursively() }
    }

    private suspend fun schreiben() {
        var nr = 0
        var bruch = false
        var fehlversuche = 0
        while (scope.isActive) {
            val seg = TsSegmentierer()
            var datei: File? = null
            var aus: FileOutputStream? = null
            var start = 0L
            // Closes the current segment. Segments with data are recorded and the playlist is
            // rewritten; empty files are deleted, and the break flag is kept for the next segment.
            fun abschliessen() {
                val d = datei ?: return
                runCatching { aus?.close() }
                val dauer = SystemClock.elapsedRealtime() - start
                if (d.length() > 0) {
                    synchronized(stuecke) { stuecke.addLast(Stueck(nr, d, dauer, bruch)) }
                    aufraeumen()
                    listeSchreiben()
                    // The break flag is cleared only after a segment is actually recorded, so a
                    // reconnect that yields no data still marks the next real segment.
                    bruch = false
                } else d.delete()
                datei = null
            }
            try {
                val uc = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0 Safari/537.36"
                    )
                    instanceFollowRedirects = true
                }
                if (uc.responseCode !in 200..299) {
                    uc.disconnect()
                    error("Anbieter antwortet mit HTTP ${uc.responseCode}")
                }
                // The counter is reset only after a successful response, so more than 20 failed
                // connections in a row end the recording.
                fehlversuche = 0
                val puffer = ByteArray(64 * 1024)
                val out = object : TsSegmentierer.Ausgabe {
                    override fun neuesStueck() {
                        // The previous segment is closed before nr is incremented, so the recorded
                        // Stueck keeps the number of its own file.
                        abschliessen()
                        nr++
                        datei = File(ordner, "s%06d.ts".format(Locale.ROOT, nr)).also {
                            aus = FileOutputStream(it)
                        }
                        start = SystemClock.elapsedRealtime()
                    }

                    override fun schreibe(bytes: ByteArray, von: Int, laenge: Int) {
                        aus?.write(bytes, von, laenge)
                    }
                }
                uc.inputStream.use { eingang ->
                    while (scope.isActive) {
                        val n = eingang.read(puffer)
                        if (n < 0) break
                        seg.verarbeite(puffer, n, SystemClock.elapsedRealtime(), out)
                    }
                }
                // A clean end of stream still counts toward fehlversuche, so a source that keeps
                // closing is also given up after 20 attempts.
                abschliessen() // sauberes Strom-Ende
            } catch (e: Exception) {
                abschliessen()
                // Cancellation via beenden also ends up here as an exception; in that case no
                // error is stored.
                if (!scope.isActive) return // gezieltes Beenden — kein Fehlerfall
                fehler = e.message
            }
            // This is reached after a clean end of stream as well as after an error, so every
            // reconnect marks a discontinuity.
            bruch = true // das nächste Stück beginnt nach einer Unterbrechung
            if (++fehlversuche > 20) { // nach über 20 Fehlversuchen in Folge aufgeben
                fehler = "Verbindung zum Anbieter verloren"
                return
            }
            delay(2_000)
        }
    }

    private fun aufraeumen() {
        synchronized(stuecke) {
            // Zeitfenster MAX_MS, mindestens aber 2 Stücke; bei knappem freien Speicher
            // weichen ebenfalls die ältesten Segmente.
            while (stuecke.size > 2 &&
                (stuecke.sumOf { it.dauerMs } > MAX_MS || freiBytes(ordner) < MIN_FREI_BYTES)
            ) {
                stuecke.removeFirst().datei.delete()
            }
        }
    }

    /** Schreibt die Wiedergabeliste über eine temporäre Datei. */
    private fun listeSchreiben() {
        val liste = synchronized(stuecke) { stuecke.toList() }
        if (liste.isEmpty()) return // ohne Segment keine Liste
        // Rounds the longest segment up to whole seconds, e.g. 4200 ms gives (4200 + 999) / 1000 =
        // 5, so no EXTINF value exceeds the target duration.
        val ziel = ((liste.maxOf { it.dauerMs } + 999) / 1000)
        val sb = StringBuilder()
        sb.append("#EXTM3U\n#EXT-X-VERSION:3\n")
        sb.append("#EXT-X-TARGETDURATION:").append(ziel.coerceAtLeast(1)).append('\n')
        // The media sequence is the number of the oldest remaining segment; it grows as aufraeumen
        // drops segments from the front, so players can keep their position.
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(liste.first().nr).append('\n')
        liste.forEachIndexed { i, st ->
            if (st.bruchDavor && i > 0) sb.append("#EXT-X-DISCONTINUITY\n")
            sb.append("#EXTINF:")
                .append("%.3f".format(Locale.ROOT, st.dauerMs / 1000.0)).append(",\n")
            sb.append(st.datei.name).append('\n')
        }
        val tmp = File(ordner, "liste.m3u8.tmp")
        tmp.writeText(sb.toString())
        // The playlist is written to a temporary file and then renamed, so a reader of liste.m3u8
        // sees either the old or the new complete text, never a half-written one.
        tmp.renameTo(this.liste)
    }

    companion object {
        const val MAX_MS = 90 * 60_000L
        private const val MIN_FREI_BYTES = 1L shl 30 // <1 GiB frei: Segmentlimit vorziehen

        /** Freier Speicher am Ordner; schlägt die Abfrage fehl, gilt er als unbegrenzt. */
        private fun freiBytes(dir: File): Long =
            runCatching { StatFs(dir.path).availableBytes }.getOrDefault(Long.MAX_VALUE)

        /** Speicherort: erster eingehängter Wechseldatenträger, sonst interner App-Speicher. */
        fun ordner(context: Context): File =
            File(context.getExternalFilesDirs(null)
                .filterNotNull().firstOrNull {
                    // Some storage paths can make this query throw; such a path is treated as not
                    // removable.
                    runCatching { Environment.isExternalStorageRemovable(it) }
                        .getOrDefault(false) &&
                        Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED
                } ?: context.filesDir, "timeshift")

        /** true, wenn der Ordner auf einem Wechseldatenträger liegt. */
        fun aufStick(context: Context): Boolean =
            ordner(context).parentFile != context.filesDir
    }
}
