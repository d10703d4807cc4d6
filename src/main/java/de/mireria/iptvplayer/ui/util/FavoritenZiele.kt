package de.mireria.iptvplayer.ui.util

import de.mireria.iptvplayer.data.model.FavoriteLists

/**
 * Das Schreibziel für Favoriten-Änderungen: entweder die Haupt-Favoriten oder ein benannter Extra-Ordner. Index `null` = Haupt.
 */
object FavoritenZiele {
    /**
     * Identity is the index only: gueltigesZiel and naechstesZiel match on index, so a renamed
     * folder still resolves to the same target.
     */
    data class Ziel(val index: Int?, val name: String)

    val HAUPTLISTE = Ziel(index = null, name = "Favoriten")

    /** Die wählbaren Ziele in fester Reihenfolge: Favoriten, dann die *aktiven, benannten* Extra-Ordner. */
    fun ziele(extraNamen: List<String>, extraAktiv: List<Boolean>): List<Ziel> = buildList {
        add(HAUPTLISTE)
        /**
         * The index i is the position in extraNamen and is kept even when earlier folders are
         * skipped, so it addresses extraFavoriten directly.
         */
        extraNamen.forEachIndexed { i, raw ->
            if (i < FavoriteLists.EXTRA_COUNT && i in extraAktiv.indices && extraAktiv[i] && raw.isNotBlank()) {
                // Names are trimmed for display; blank or whitespace-only names never become a
                // target.
                add(Ziel(i, raw.trim()))
            }
        }
    }

    /** True, wenn nur die Hauptliste existiert (dann ohne „Favoriten“-Präfix). */
    fun nurHauptliste(ziele: List<Ziel>): Boolean = ziele.size <= 1

    /** Ist [senderKey] in der Liste des Ziels? */
    fun istDrin(ziel: Ziel, senderKey: String, hauptFavoriten: List<String>, extraFavoriten: List<List<String>>): Boolean =
        if (ziel.index == null) senderKey in hauptFavoriten
        else senderKey in (extraFavoriten.getOrElse(ziel.index) { emptyList() })

    /** Ungültig gewordenes Ziel (Ordner deaktiviert/entfernt) → Rückfall auf das erste Ziel. */
    fun gueltigesZiel(ziele: List<Ziel>, gewaehlt: Ziel?): Ziel = when {
        ziele.isEmpty() -> HAUPTLISTE
        // Matching by index: a null or HAUPTLISTE selection both resolve to the main list, which
        // is always first.
        ziele.any { it.index == gewaehlt?.index } -> ziele.first { it.index == gewaehlt?.index }
        else -> ziele.first()
    }

    /** Der für den Wahlmodus *wirksame* Ordner: nur beim Wahlmodus aktiv und gültig aufgelöst; sonst null. */
    fun wirksamesZiel(ziele: List<Ziel>, gewaehlt: Ziel?, modusMoeglich: Boolean): Ziel? =
        if (modusMoeglich && gewaehlt != null) gueltigesZiel(ziele, gewaehlt) else null

    /** Nächstes Ziel im Kreis; nach dem letzten folgt wieder das erste. */
    fun naechstesZiel(ziele: List<Ziel>, aktuell: Ziel): Ziel {
        if (ziele.isEmpty()) return HAUPTLISTE
        // If aktuell is no longer in the list, i is -1 and (i + 1) yields the first target instead
        // of failing.
        val i = ziele.indexOfFirst { it.index == aktuell.index }
        return ziele[(i + 1) % ziele.size]
    }

    const val HAUPTLISTE_NAME = "Favoriten"

    /**
     * Favoriten-Eintrag für ein Ziel. Wenn es nur die Hauptliste gibt, die schlichte „Favoriten“-Form;
     * mit mehreren Ordnern den Namen des Ziels verwenden,
     * mit `✓`, wenn der Sender schon drin ist.
     */
    fun favoritEintrag(ziel: Ziel, drin: Boolean, nurEineListe: Boolean): String = when {
        // With a single list the wording stays generic and the target name is not shown.
        nurEineListe && drin -> "Aus den Favoriten entfernen"
        nurEineListe -> "Zu den Favoriten hinzufügen"
        else -> {
            val name = ziel.name
            if (drin) "$name ✓ – entfernen" else "$name – hinzufügen"
        }
    }

    /** Wahlmodus-Eintrag: schlicht „Mehrere Favoriten wählen“ bei nur der Hauptliste, sonst mit Ordnernamen. */
    fun waehlmodusEintrag(ziel: Ziel, nurEineListe: Boolean): String =
        if (nurEineListe) "Mehrere Favoriten wählen" else "Mehrere wählen für ${ziel.name}"

    /** „Ziel: <Name>“ für den Wahlmodus-Hinweis und als Schreibziel-Anzeige. */
    fun zielHinweis(ziel: Ziel): String = "Ziel: ${ziel.name}"
}
