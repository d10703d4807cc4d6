package de.mireria.iptvplayer.data.net

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Ladefehler-Politik, die einen Parser-Ausrutscher erkennt: ein Häppchen, bei dem
 * der Zerleger eine *Zusicherung* verletzt hat (etwa weil im Datenstrom etwas fehlt).
 * Für einen solchen Ausrutscher wird das Häppchen nach kurzer Pause erneut geladen;
 * alle anderen Fehler behandelt die Standardpolitik.
 */
@UnstableApi
class NachsichtigeLadePolitik : DefaultLoadErrorHandlingPolicy() {

    /**
     * Only parser slips get the fixed 250 ms pause; every other error keeps the delay chosen by
     * the default policy.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
        if (istParserAusrutscher(loadErrorInfo.exception)) PAUSE_NACH_AUSRUTSCHER_MS
        else super.getRetryDelayMsFor(loadErrorInfo)

    companion object {
        /**
         * 250 ms Pause vor dem erneuten Laden nach einem Parser-Ausrutscher — statt
         * der Standardverzögerung von Media3.
         */
        const val PAUSE_NACH_AUSRUTSCHER_MS = 250L

        private const val KERN_PAKET = "androidx.media3.exoplayer."
        private const val EIGENES_PAKET = "de.mireria.iptvplayer"
        private const val ZUSICHERUNG = "androidx.media3.common.util.Assertions"

        // Only the top five frames count, so a parser frame deep in the call chain does not mark
        // the error as a parser slip.
        private const val ZEILEN_AM_ENTSTEHUNGSORT = 5
        private val ZERLEGER_ORTE = listOf(
            "androidx.media3.extractor.",
            "androidx.media3.container.",
            "androidx.media3.common.util.Parsable",
        )

        /**
         * Wahr, wenn in der Ursachenkette (höchstens 8 Glieder) eine `RuntimeException`
         * steckt, deren oberste Stackzeilen einen Zerleger-Ort enthalten, bevor der
         * ExoPlayer-Kern oder `Assertions` auftaucht. Wurde sie in unserem eigenen
         * Paket geworfen, zählt sie nicht: dort sind wir der Verursacher, nicht die Daten.
         */
        fun istParserAusrutscher(fehler: Throwable): Boolean =
            generateSequence(fehler) { it.cause }.take(8)
                .filterIsInstance<RuntimeException>()
                .any { wurf ->
                    val kopf = wurf.stackTrace.take(ZEILEN_AM_ENTSTEHUNGSORT)
                    // If our own code threw the exception, the fault is ours and not the stream's,
                    // so it is never a parser slip.
                    if (kopf.firstOrNull()?.className?.startsWith(EIGENES_PAKET) == true) return@any false
                    val idx = kopf.indexOfFirst { rahmen -> ZERLEGER_ORTE.any { rahmen.className.startsWith(it) } }
                    // If none of the top frames is a parser location, the exception is not a
                    // parser slip.
                    if (idx < 0) return@any false
                    val zusi = kopf.indexOfFirst { rahmen ->
                        rahmen.className.startsWith(KERN_PAKET) || rahmen.className.startsWith(ZUSICHERUNG)
                    }
                    // If no core or Assertions frame is present, a parser frame is enough.
                    // Otherwise the parser frame must sit higher on the stack. For example, a
                    // parser frame at index 0 with Assertions at index 2 counts; the reverse order
                    // does not.
                    zusi < 0 || idx < zusi
                }
    }
}
