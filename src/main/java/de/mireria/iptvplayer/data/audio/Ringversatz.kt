package de.mireria.iptvplayer.data.audio

/**
 * Rangier-Logik für den Ringpuffer des [TonVersatzProcessor]: rückt den Inhalt zurecht,
 * wenn sich die belegte Größe des Rings ändert. Reine Logik auf einem Byte-Puffer.
 */
internal object Ringversatz {

    /**
     * Stellt die Belegung des Rings von [alt] auf [neu] Bytes um und gibt die neue Schreibmarke
     * zurück.
     */
    fun ausrichten(ring: ByteArray, ringPos: Int, alt: Int, neu: Int): Int {
        if (neu == alt) return ringPos // nichts zu tun
        if (neu == 0) return 0 // Ring leer
        if (alt == 0) {
            // neuer Ring: mit Stille (Nullen) füllen
            java.util.Arrays.fill(ring, 0, neu, 0)
            return 0
        }
        var neuPos = ringPos
        if (neu > alt) {
            val zusatz = neu - alt
            // Inhalt ab der Schreibmarke nach hinten schieben und die Lücke mit Stille füllen
            System.arraycopy(ring, ringPos, ring, ringPos + zusatz, alt - ringPos)
            java.util.Arrays.fill(ring, ringPos, ringPos + zusatz, 0)
        } else {
            val weggeworfen = alt - neu
            if (ringPos + weggeworfen <= alt) {
                // Die nächsten [weggeworfen] Bytes ab der Schreibmarke verwerfen
                System.arraycopy(ring, ringPos + weggeworfen, ring, ringPos, alt - ringPos - weggeworfen)
                neuPos = ringPos % neu
            } else {
                // Der verworfene Bereich läuft über das Ende: der Rest liegt ab [vorn] am Stück
                val vorn = ringPos + weggeworfen - alt
                System.arraycopy(ring, vorn, ring, 0, neu)
                neuPos = 0
            }
        }
        return neuPos
    }
}
