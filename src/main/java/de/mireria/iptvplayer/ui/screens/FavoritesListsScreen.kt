/*
 * Shows the favorites overview as three sections (Live TV, Films, Series), switched by chips at
 * the top, and turns every user action into a callback to the caller. The only state held here is
 * the chosen section index. Every change to it, and the initial value, is reported through
 * onBereichGewaehlt. Section 0 lists the fixed main list and the extra lists with on/off switches;
 * sections 1 and 2 show one editor entry for films or series. Every row is drawn by Entry on top
 * of FocusableRow, and list names, counts and enabled flags always come from the caller.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus

/** Die Übersicht **Favoriten**: Einträge, die selbst Listen sind.
 *  Die Hauptliste „Favoriten" ist fest, darunter die Zusatzlisten.
 *  [onToggleExtraListEnabled] schaltet eine Zusatzliste ein oder aus – ausgeschaltete
 *  tauchen weder bei Live-Sendern noch im Schnellmenü auf, gespeichert bleiben sie.
 *  Bei eingeschalteten Zusatzlisten stehen die Bearbeiten- und Umbenennen-Zeilen
 *  direkt unter dem Eintrag. */
@Composable
fun FavoritesListsScreen(
    mainFavoritesCount: Int,
    extraListNames: List<String>,
    extraListCounts: List<Int>,
    extraListEnabled: List<Boolean>,
    onOpenMainFavorites: () -> Unit,
    onOpenExtraFavorites: (Int) -> Unit,
    onRenameExtraFavorites: (Int) -> Unit,
    onToggleExtraListEnabled: (index: Int, enabled: Boolean) -> Unit,
    filmFavoritenAnzahl: Int = 0,
    serienFavoritenAnzahl: Int = 0,
    onSortFilmFavoriten: () -> Unit = {},
    onSortSerienFavoriten: () -> Unit = {},
    /** Gewählten Bereich-Index (0 = Live TV, 1 = Filme, 2 = Serien) melden. */
    onBereichGewaehlt: (Int) -> Unit = {},
) {
    // Attached only to the main Favorites entry, and that entry is composed only while section 0
    // is shown.
    val anfangsFokus = rememberAnfangsFokus()
    // Bereichswahl: Live TV (Standard) oder Filme/Serien.
    var bereich by rememberSaveable {
        // rememberSaveable keeps the chosen section when the screen is recreated; it starts at 0,
        // Live TV.
        mutableStateOf(0)
    }
    // Keyed on bereich, so it runs once with the initial 0 and again only when the value really
    // changes. A new onBereichGewaehlt lambda alone does not run it again.
    LaunchedEffect(bereich) { onBereichGewaehlt(bereich) }
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each chip sets a fixed index. Clicking the chip that is already chosen writes the
            // same value, so the effect above does not run again.
            Row(
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chip is marked as chosen when bereich equals this chip's index.
                BereichChip("Live TV", bereich == 0) { bereich = 0 }
                BereichChip("Filme", bereich == 1) { bereich = 1 }
                BereichChip("Serien", bereich == 2) { bereich = 2 }
            }
            // Any nonzero index leads here. For example, bereich 2 picks the series count and
            // onSortSerienFavoriten together, and bereich 1 picks the film values.
            if (bereich != 0) {
                FilmSerienBereich(
                    serien = bereich == 2,
                    anzahl = if (bereich == 2) serienFavoritenAnzahl
                        else filmFavoritenAnzahl,
                    onSortieren = if (bereich == 2) onSortSerienFavoriten
                        else onSortFilmFavoriten,
                )
            } else {
            // This explanation about the checkbox appears only in the Live TV section, where the
            // switches are.
            Text(
                text = "Das Häkchen schaltet eine Liste ein oder aus – ausgeschaltete " +
                    "tauchen weder bei Live-TV noch im Schnellmenü auf, ihre Sender " +
                    "bleiben aber gespeichert.",
                modifier = Modifier.padding(bottom = 6.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Hauptliste: fest, nicht löschbar. Fokus beim ersten Betreten.
            Entry(
                icon = Icons.Filled.Star,
                label = "Favoriten",
                hint = "$mainFavoritesCount Sender · sortieren und entfernen",
                onClick = onOpenMainFavorites,
                modifier = Modifier.focusRequester(anfangsFokus),
            )
            // Zusatzlisten: Toggle + OK schaltet ein/aus, Bearbeiten/Umbenennen
            // nur bei eingeschalteter Liste.
            extraListNames.forEachIndexed { index, name ->
                val count = extraListCounts.getOrElse(index) { 0 }
                // The three lists are matched by position and may differ in length. With three
                // names and two flags, the third list shows as off and gets no edit rows. A
                // missing count shows as 0, and extra counts or flags beyond the names are
                // ignored.
                val enabled = extraListEnabled.getOrElse(index) { false }
                // Clicking the row sends the opposite of the current flag, and the checkbox sends
                // its new value. Neither changes anything here, so the checkbox changes only after
                // the caller passes an updated extraListEnabled.
                Entry(
                    icon = Icons.Filled.Bookmark,
                    label = name,
                    hint = if (enabled) "$count Sender · eingeschaltet"
                           else "$count Sender · ausgeschaltet",
                    onClick = { onToggleExtraListEnabled(index, !enabled) },
                    trailing = {
                        Checkbox(
                            checked = enabled,
                            onCheckedChange = { onToggleExtraListEnabled(index, it) },
                        )
                    },
                )
                // The edit and rename rows exist only while the list is on, so switching it off
                // removes them at once. The index passed is the list's position in extraListNames.
                if (enabled) {
                    Entry(
                        icon = Icons.Filled.Bookmark,
                        label = "$name bearbeiten",
                        hint = "Sortieren und entfernen",
                        onClick = { onOpenExtraFavorites(index) },
                    )
                    Entry(
                        icon = Icons.Filled.DriveFileRenameOutline,
                        label = "$name umbenennen",
                        hint = "Neuer Name für diese Liste",
                        onClick = { onRenameExtraFavorites(index) },
                    )
                }
            }
            }
        }
    }
}

/** Film-/Serien-Reiter: Hinweis zum Hinzufügen plus Eintrag zum Editor. */
@Composable
private fun FilmSerienBereich(
    serien: Boolean,
    anzahl: Int,
    onSortieren: () -> Unit,
) {
    // The hint text depends only on serien; the count is used only for the entry below.
    Text(
        text =
            if (serien) {
                "Hinzufügen: Serie öffnen → „Serie zu den Favoriten“." +
                    " Reihenfolge und Entfernen im Editor darunter – wie bei den Sendern:" +
                    " OK hebt an, Hoch/Runter verschiebt, Links entfernt," +
                    " Zurück speichert."
            } else {
                "Hinzufügen: OK auf den Film → „Favorit speichern“" +
                    " (oder grüne Taste). Reihenfolge und Entfernen im Editor darunter –" +
                    " wie bei den Sendern: OK hebt an, Hoch/Runter verschiebt," +
                    " Links entfernt, Zurück speichert."
            },
        modifier = Modifier.padding(bottom = 6.dp),
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Picks singular or plural: 1 gives "1 Film" or "1 Serie", 3 gives "3 Filme". With 0 this text
    // is not shown, because the hint becomes "noch leer".
    val was = when {
        anzahl == 1 && serien -> "1 Serie"
        anzahl == 1 -> "1 Film"
        serien -> "$anzahl Serien"
        else -> "$anzahl Filme"
    }
    // The same onSortieren handles both films and series; the caller decides which editor opens.
    Entry(
        icon = if (serien) Icons.Filled.Tv else Icons.Filled.Movie,
        label = if (serien) "Serien-Favoriten" else "Film-Favoriten",
        hint = if (anzahl == 0) "noch leer" else "$was · sortieren und entfernen",
        onClick = onSortieren,
    )
}

/** Listenkopf: Bereich-Auswahl. Gewählt = halbtransparent gold gefüllt mit
 *  Goldrahmen, fokussiert = Fokusrahmen in Gold. */
@Composable
private fun BereichChip(label: String, gewaehlt: Boolean, onClick: () -> Unit) {
    // Set through the onFokus callback given to fokusRahmen; it is used only to pick the label
    // color below.
    var fokussiert by remember { mutableStateOf(false) }
    // One shape is shared by the focus frame, fill and border so their outlines match.
    val form = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
    // Modifier order matters here: the focus frame, fill and border wrap the clickable area, and
    // the padding comes last so the label sits inside the border.
    Box(
        modifier = Modifier
            .fokusRahmen(form, ringfarbe = accentGold, beiFokus = { fokussiert = it })
            .background(
                if (gewaehlt) de.mireria.iptvplayer.ui.theme.accentGold
                    .copy(alpha = 0.28f)
                else androidx.compose.ui.graphics.Color.Transparent,
                form,
            )
            .border(
                width = 1.dp,
                color = if (gewaehlt) de.mireria.iptvplayer.ui.theme.accentGold
                    else de.mireria.iptvplayer.ui.theme.textSecondary
                        .copy(alpha = 0.4f),
                shape = form,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        androidx.compose.material3.Text(
            text = label,
            color = when {
                // Focus is checked before selection, so a chip that is both focused and chosen
                // shows backgroundDark text instead of gold.
                fokussiert -> de.mireria.iptvplayer.ui.theme.backgroundDark
                gewaehlt -> de.mireria.iptvplayer.ui.theme.accentGold
                else -> de.mireria.iptvplayer.ui.theme.textSecondary
            },
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Eine Zeile mit Symbol, Titel und kurzer Zeile darunter; optional mit
 *  weiterem Inhalt rechts ([trailing]). */
@Composable
private fun Entry(
    icon: ImageVector,
    label: String,
    hint: String,
    onClick: () -> Unit,
    trailing: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Click handling and the caller's modifier, such as the first-focus requester, go to
    // FocusableRow; Entry adds neither of its own.
    FocusableRow(onClick = onClick, modifier = modifier) {
        // SpaceBetween keeps the icon and text on the left and pushes the optional trailing
        // content to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description; the label text below carries the meaning.
                Icon(imageVector = icon, contentDescription = null, tint = accentTeal)
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(text = label, style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = hint,
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Null draws nothing; only the extra-list rows pass a checkbox here.
            trailing?.invoke()
        }
    }
}
