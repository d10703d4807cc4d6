package de.mireria.iptvplayer.data.audio

/**
 * Die Versatzrechnung als reine Funktion.
 *
 * Gleicht die zugesagte Byte-Menge (eingeschoben - verschluckt - schuld) an
 * das Ziel an: fehlende Bytes werden erst mit der Schuld verrechnet und dann
 * als Stille nachgeladen, überzählige erst aus dem Ring genommen und der Rest
 * als Schuld vorgemerkt.
 */
object Versatzrechnung {

    data class Schritt(
        val ringBytes: Int,
        val schuld: Int,
        val mehrStille: Int,
        val mehrWeg: Int,
    )

    fun abgleichen(
        ringBytes: Int,
        eingeschoben: Int,
        verschluckt: Int,
        schuld: Int,
        ziel: Int,
    ): Schritt {
        val zugesagt = eingeschoben - verschluckt - schuld
        /**
         * Positive means too little is promised, negative too much. Example: eingeschoben 100,
         * verschluckt 10, schuld 20 gives zugesagt 70; with ziel 100 the difference is 30.
         */
        val differenz = ziel - zugesagt
        return when {
            differenz == 0 -> Schritt(ringBytes, schuld, 0, 0)
            differenz > 0 -> {
                // Zu wenig zugesagt: erst ausstehende Kürzen streichen,
                // dann Pausenklang nachladen.
                val gestrichen = minOf(differenz, schuld)
                val stille = differenz - gestrichen
                // Debt is cancelled before any silence is added. Example: difference 30, schuld 20
                // gives stille 10 and schuld 0.
                Schritt(ringBytes + stille, schuld - gestrichen, stille, 0)
            }
            else -> {
                // Zu viel zugesagt: erst Ring-Inhalt wegwerfen,
                // den Rest als Kürzungsschuld vormerken.
                val ausDemRing = minOf(-differenz, ringBytes)
                // New debt is the overshoot the ring could not cover plus the old debt. Example:
                // ring 10, overshoot 25 takes 10 from the ring and adds 15 to schuld.
                Schritt(ringBytes - ausDemRing, -differenz - ausDemRing + schuld, 0, ausDemRing)
            }
        }
    }
}
