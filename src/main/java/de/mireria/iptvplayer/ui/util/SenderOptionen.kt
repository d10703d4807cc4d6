package de.mireria.iptvplayer.ui.util

/**
 * Baut die Optionsliste für einen Sender.
 *
 * Eine Option je Wahlziel, damit man den Sender in eine *bestimmte* Liste legen kann.
 */
object SenderOptionen {

    fun baue(
        ziele: List<FavoritenZiele.Ziel>,
        senderKey: String,
        hauptFavoriten: List<String>,
        extraFavoriten: List<List<String>>,
        waehlmodusMoeglich: Boolean,
        anheftenMoeglich: Boolean,
        angeheftet: Boolean,
        sortierenMoeglich: Boolean = false,
    ): List<SenderOption> {
        // Ohne Ziele wenigstens die Hauptliste anbieten.
        val anzeigeZiele = ziele.ifEmpty { listOf(FavoritenZiele.HAUPTLISTE) }
        // Computed on the padded list so an empty input still yields the plain single-list
        // wording.
        val nurEineListe = FavoritenZiele.nurHauptliste(anzeigeZiele)
        return buildList {
            // Je Ziel eine Zeile, statt globalem Toggle – man kann denselben Sender in mehrere Listen legen.
            anzeigeZiele.forEach { ziel ->
                val drin = FavoritenZiele.istDrin(ziel, senderKey, hauptFavoriten, extraFavoriten)
                // Each row carries its own target, so the handler acts on exactly that list rather
                // than on a global toggle.
                add(SenderOption(art = SenderOption.Art.FAVORIT, label = FavoritenZiele.favoritEintrag(ziel, drin, nurEineListe), ziel = ziel))
            }
            // Je Ziel ein Eintrag zum Starten des Wahlmodus.
            if (waehlmodusMoeglich) {
                // Listed after all favourite rows so the menu order is: favourites, select mode,
                // pin, sort, then the fixed entries.
                anzeigeZiele.forEach { ziel ->
                    add(SenderOption(art = SenderOption.Art.WAEHLMODUS_AN, label = FavoritenZiele.waehlmodusEintrag(ziel, nurEineListe), ziel = ziel))
                }
            }
            if (anheftenMoeglich) {
                add(SenderOption(art = SenderOption.Art.ANHEFTEN, label = if (angeheftet) "Anheften lösen" else "Oben anheften"))
            }
            if (sortierenMoeglich) {
                add(SenderOption(art = SenderOption.Art.SORTIEREN, label = "Gruppe sortieren"))
            }
            // These two entries are always present, regardless of the flags.
            add(SenderOption(art = SenderOption.Art.KLASSISCHE_LISTE, label = "Klassische Senderliste"))
            add(SenderOption(art = SenderOption.Art.EINSTELLUNGEN, label = "Einstellungen und Version"))
        }
    }
}
