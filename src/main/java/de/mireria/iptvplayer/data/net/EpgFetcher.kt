/*
 * Fetches an XMLTV guide over a URL connection and parses it straight from the stream into
 * per-channel program lists, while the parser writes descriptions into a store opened under the
 * given identifier. fetchEpg wraps the single attempt in einmal with a retry loop that reacts only
 * to ServerFehler, which einmal throws for 5xx statuses. einmal runs on the IO dispatcher, checks
 * the status, sniffs the first two bytes to choose gzip or plain input, and calls fertig on the
 * store writer only after parsing has consumed the stream.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.data.parser.XmlTvParser
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Lädt die XMLTV-EPG-Datei vom Provider, entpackt bei Bedarf gzip und
 * parst sie in einem Durchlauf — ohne die Datei zwischenzuspeichern. Liefert pro Kanal-ID die
 * EPG-Einträge sowie die unter der [kennung] abgelegten Beschreibungen.
 *
 * Transienten Serverfehlern (HTTP 5xx) wird mit erneutem Versuch begegnet.
 */
object EpgFetcher {

    data class EpgDaten(
        val byChannel: Map<String, List<EpgProgram>>,
        val beschreibungen: EpgDescriptionStore
    )

    /**
     * @param kennung Kennung, unter der die Beschreibungen abgelegt werden.
     * @param filesDir App-Speicherplatz, unter dem die persistenten Daten liegen.
     */
    suspend fun fetchEpg(epgUrl: String, filesDir: File, kennung: String): EpgDaten {
        // bis zu zwei Wiederholungen bei HTTP 5xx, zuerst nach 5 s, dann nach 20 s
        var pause = 5_000L
        /**
         * Up to three attempts in total: a 5xx on the first waits 5 s, a 5xx on the second waits
         * 20 s, and the third call below lets any exception escape; other IOExceptions are not
         * caught and end the loop at once.
         */
        repeat(2) {
            try {
                return einmal(epgUrl, filesDir, kennung)
            } catch (fehler: ServerFehler) {
                delay(pause)
                pause = 20_000L
            }
        }
        return einmal(epgUrl, filesDir, kennung)
    }

    private suspend fun einmal(
        epgUrl: String,
        filesDir: File,
        kennung: String
    ): EpgDaten = withContext(Dispatchers.IO) {
        val rohVerbindung = URL(epgUrl).openConnection()
        // Non-HTTP connections yield null here, so the status checks below are skipped for them.
        val verbindung = (rohVerbindung as? HttpURLConnection)?.apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            requestMethod = "GET"
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0 Safari/537.36"
            )
        }

        val status = verbindung?.responseCode
        if (status != null) {
            if (status !in 200..299) verbindung.disconnect()
            if (status in 500..599) throw ServerFehler(status)
            if (status !in 200..299) throw IOException("Server antwortete mit HTTP $status")
        }

        // gzip anhand der magischen Byte-Kette 1F 8B erkennen
        val buffer = BufferedInputStream(rohVerbindung.inputStream)
        // mark(2) lets reset rewind after peeking, so the parser still sees the first two bytes; a
        // body shorter than two bytes is treated as plain.
        buffer.mark(2)
        val kopf = ByteArray(2)
        val gelesen = buffer.read(kopf)
        buffer.reset()
        val istGzip = gelesen == 2 && kopf[0] == 0x1F.toByte() && kopf[1] == 0x8B.toByte()

        val eingabe = if (istGzip) GZIPInputStream(buffer) else buffer
        val beschreibungen = EpgDescriptionStore.schreiber(
            EpgDescriptionStore.ordner(filesDir),
            kennung
        )
        val programme = eingabe.use { XmlTvParser.parse(it, beschreibungen) }
        EpgDaten(programme, beschreibungen.fertig())
    }

    /** HTTP 5xx – löst in [fetchEpg] einen erneuten Versuch aus. */
    private class ServerFehler(code: Int) : IOException("Server antwortete mit HTTP $code")
}
