/*
 * Installs a suspending tap detector on this pointer input scope; each tap either clears the
 * chosen favorite target or opens the options menu, depending on the mode passed in.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import de.mireria.iptvplayer.ui.util.FavoritenZiele

/** Im Favoritenmodus hebt ein Tap die Auswahl auf;
 *  im Normalmodus wird das Optionsmenü geöffnet. */
internal suspend fun PointerInputScope.tapOnOptionsTarget(
    favoritenModus: Boolean,
    gewaehltesZiel: MutableState<FavoritenZiele.Ziel?>,
    optionsHighlight: MutableIntState,
    optionsOpen: MutableState<Boolean>,
) = detectTapGestures(onTap = {
    if (favoritenModus) {
        gewaehltesZiel.value = null
    } else {
        // The highlight is reset to index 0 first, so the menu always opens on its first entry.
        optionsHighlight.intValue = 0
        optionsOpen.value = true
    }
})
