/*
 * Computes one watchdog tick as a pure function: from the previous state, one tick's observation
 * and the thresholds, it builds the new state and a list of actions. The startup part runs first
 * and counts silence while loading but not playing, reloading once the limit is reached. The
 * playback part runs only during active playback. It compares position and frame count with the
 * previous tick, grows or resets two stillness counters, reports stalls when they end and reloads
 * live streams. Callers must pass the returned state into the next call.
 */
package de.mireria.iptvplayer.ui.screens

/**
 * Der ganze Wachhund als reine Rechnung: aus dem bisherigen Stand, einem Takt Beobachtung und den
 * Maßen entsteht die neue Buchhaltung und die Taten, die daraus folgen. Er kennt keinen Player, keine
 * Uhr, kein Netz.
 */
internal fun wachhundTakt(
    stand: WachhundStand,
    takt: WachhundTakt,
    masse: WachhundMasse,
): WachhundSchritt {
    val taten = mutableListOf<WachhundTat>()
    var neu = stand

    // Anlauf: Stille zählt nur, solange geladen, aber noch nicht gespielt wird.
    neu = when {
        // Nichts läuft an: die Anlaufuhr steht still; sobald gespielt wird, beginnen auch die Versuche neu.
        !takt.laedt || takt.spielt || !takt.aktiv -> stand.copy(
            anlaufStillstandMs = 0L,
            anlaufVersuche = if (takt.spielt) 0 else stand.anlaufVersuche,
        )

        // Der Decoder fehlt: Warten hilft nicht, die Anlaufuhr wird zurückgesetzt.
        takt.decoderFehlt -> stand.copy(anlaufStillstandMs = 0L)

        else -> {
            // Example: with taktMs 1000 and anlaufGrenzeMs 5000, the fifth silent tick reaches
            // 5000 and triggers a reload.
            val stillstand = stand.anlaufStillstandMs + masse.taktMs
            if (stillstand >= masse.anlaufGrenzeMs) {
                val neueVersuche = stand.anlaufVersuche + 1
                taten += WachhundTat.NeuLaden(
                    zweiterAnlauf = false,
                    stillstandMs = stillstand,
                    wachhundRunde = true,
                    anlaufRunde = neueVersuche,
                    // Ohne eigene Grenze gilt der aktuelle Versuch als Grenze.
                    ladeversucheGrenze = masse.anlaufVersucheGrenze ?: neueVersuche,
                )
                // Nach dem Neuladen beginnt die Anlaufuhr von vorn.
                stand.copy(anlaufStillstandMs = 0L, anlaufVersuche = neueVersuche)
            } else stand.copy(anlaufStillstandMs = stillstand)
        }
    }

    // Clearing the previous position and frame count makes the first playing tick count as moving,
    // so no stall is measured across a pause.
    if (!takt.spielt || !takt.aktiv) {
        // Nur laufende Wiedergabe zählt; sonst wird die Buchhaltung der Wiedergabe geleert.
        return WachhundSchritt(
            neu.copy(positionStillMs = 0L, bildStillMs = 0L, letztePosition = null, letzteBilder = null),
            taten,
        )
    }

    // These come from neu, which still holds the previous tick's values because the startup branch
    // only touches the anlauf fields.
    val vorigePosition = neu.letztePosition
    val vorigeBilder = neu.letzteBilder
    // Bewegung heißt mindestens 500 ms nach vorn seit dem vorigen Takt.
    val positionBewegt = vorigePosition == null || takt.position - vorigePosition >= 500L
    // Ohne Bildzahl gilt das Bild als bewegt: lieber schweigen als einen Stau erfinden.
    val bildBewegt = vorigeBilder == null || takt.bilder == null || takt.bilder > vorigeBilder

    var positionStillMs = neu.positionStillMs
    // A step backwards, or forward by less than 500 ms such as 300 ms, counts as standing still.
    if (positionBewegt) {
        // Die Position läuft wieder: eine lang genug stehende Stille wird gemeldet.
        if (positionStillMs >= masse.meldeAbMs) taten += WachhundTat.Melden(gehaeuft = false, stillstandMs = positionStillMs)
        positionStillMs = 0L
    } else {
        positionStillMs += masse.taktMs
    }

    var bildStillMs = neu.bildStillMs
    // When the position also stands, this counter resets, so at most one of the two counters grows
    // per tick.
    if (!bildBewegt && positionBewegt) {
        // Die Position läuft, die Bilder stehen: das Bild hängt.
        bildStillMs += masse.taktMs
    } else {
        // This also fires when the position stops, not only when frames resume.
        if (bildStillMs >= masse.meldeAbMs) taten += WachhundTat.Melden(gehaeuft = true, stillstandMs = bildStillMs)
        bildStillMs = 0L
    }

    neu = neu.copy(
        positionStillMs = positionStillMs,
        bildStillMs = bildStillMs,
        letztePosition = takt.position,
        letzteBilder = takt.bilder,
    )

    // Non-live streams are never reloaded here. Example: with ladeAbMs 10000 and taktMs 1000, the
    // tenth still tick reloads.
    if (takt.istLive && (positionStillMs >= masse.ladeAbMs || bildStillMs >= masse.ladeAbMs)) {
        taten += WachhundTat.NeuLaden(
            // Wahr, wenn nur das Bild lange genug stand, nicht die Position.
            zweiterAnlauf = positionStillMs < masse.ladeAbMs,
            stillstandMs = maxOf(positionStillMs, bildStillMs),
            wachhundRunde = false,
        )
        // Nach dem Neuladen vergleicht erst der nächste Takt wieder, nicht der eingefrorene Stand.
        neu = neu.copy(
            positionStillMs = 0L,
            bildStillMs = 0L,
            letztePosition = null,
            letzteBilder = null,
        )
    }

    return WachhundSchritt(neu, taten)
}
