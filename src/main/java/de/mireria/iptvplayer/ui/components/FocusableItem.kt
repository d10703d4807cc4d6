/*
 * Provides three focus-aware clickable wrappers for D-pad screens: a full-width row, a round icon
 * button and a grid tile. Each keeps its own isFocused flag, set by a focus-change callback, and
 * derives its scale, border and z-order from that flag. The row and the tile both read their
 * enlargement from LocalRowFocusScalePercent, so one value changes both. Ripple indication is off
 * in all three, so focus styling is the only visual feedback.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.LocalRowFocusScalePercent

/**
 * Default fill for FocusableRow, used only when no containerColor is passed.
 */
private val defaultTileGradient = Brush.verticalGradient(listOf(Color(0xFF0D1B2E), Color(0xFF1E3A5F)))

/**
 * Wiederverwendbare Listenzeile für D-Pad-Navigationslisten. Die Fokushervorhebung: sichtbar
 * wachsende Skalierung, kräftigere Rahmenbreite und erhöhtes z-Index, damit die Zeile über
 * Nachbarn rendert.
 */
@Composable
fun FocusableRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color? = null,
    background: Brush = defaultTileGradient,
    idleBorderColor: Color = accentGold.copy(alpha = 0.55f),
    focusBorderColor: Color = accentGold,
    onFocusChanged: (Boolean) -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val focusScalePercent = LocalRowFocusScalePercent.current
    // The target is 1 plus the percentage divided by 100. With 5 the focused row animates to 1.05,
    // with 0 it stays at 1, and it animates back to 1 when focus is lost.
    val scale by
        animateFloatAsState(
            targetValue = if (isFocused) 1f + (focusScalePercent / 100f) else 1f,
            label = "rowScale",
        )
    // Keyed on onFocusChanged, so a new callback from the caller replaces the one captured on
    // first composition.
    val focusHandler =
        remember(onFocusChanged) {
            { state: FocusState ->
                isFocused = state.isFocused
                onFocusChanged(state.isFocused)
            }
        }
    // The order matters. Scale comes before border and background, so the frame grows with the
    // row. onFocusChanged comes before combinedClickable, so it observes the focus target that
    // combinedClickable creates. Padding comes last, so the whole framed area stays clickable
    // while the content is inset.
    val rowModifier =
        modifier
            .fillMaxWidth()
            .zIndex(if (isFocused) 1f else 0f)
            .scale(scale)
            .onFocusChanged(focusHandler)
            .border(
                width = if (isFocused) 2.dp else 1.5.dp,
                color = if (isFocused) focusBorderColor else idleBorderColor,
                shape = RoundedCornerShape(10.dp),
            )
            .then(
                if (containerColor != null) {
                    // A non-null containerColor takes precedence, and the background brush is
                    // ignored.
                    Modifier.background(containerColor, RoundedCornerShape(10.dp))
                } else {
                    Modifier.background(background, RoundedCornerShape(10.dp))
                },
            )
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp)
    Box(modifier = rowModifier, contentAlignment = Alignment.TopStart) { content() }
}

/**
 * Kreisrunder fokussierbarer Button. Er bekommt die Gold-Fokuskante ([fokusRahmen]); das Icon
 * wird per `content(isFocused)` eingefärbt.
 */
@Composable
fun FocusableIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    ruhekante: Color = accentTeal.copy(alpha = 0.45f),
    content: @Composable (isFocused: Boolean) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    var isFocused by remember { mutableStateOf(false) }
    // isFocused changes only through the beiFokus callback given to fokusRahmen. Because the 6 dp
    // padding sits after the clickable modifier, it stays inside the clickable area.
    Box(
        modifier =
            modifier
                .fokusRahmen(
                    form = CircleShape,
                    ruhekante = ruhekante,
                    ringfarbe = accentGold,
                    beiFokus = { isFocused = it },
                )
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Content receives the focus flag and handles its own tinting; nothing here recolours it.
        content(isFocused)
    }
}

/**
 * Poster-Kachel im Raster: im Fokus vergrößert ([LocalRowFocusScalePercent]) mit Goldrand.
 * OK wählt ([onClick]), OK lang drücken entfernt ([onRemove], nur im Verlauf gesetzt).
 */
@Composable
fun FocusableTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit = {},
    onRemove: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1f + LocalRowFocusScalePercent.current / 100f else 1f,
        label = "tileScale",
    )
    // Unlike the row, the tile has no visible idle border. The 2 dp stroke is transparent when
    // unfocused, so the frame width stays the same when focus toggles. When onRemove is null, no
    // long-click action is passed.
    Box(
        modifier = modifier
            .zIndex(if (isFocused) 1f else 0f)
            .scale(scale)
            .onFocusChanged {
                // The local flag is updated before the caller is notified, so the scale and border
                // react even if the caller ignores the callback.
                isFocused = it.isFocused
                onFocusChanged(it.isFocused)
            }
            .border(2.dp, if (isFocused) accentGold else Color.Transparent, RoundedCornerShape(6.dp))
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onRemove,
                onClick = onClick,
            )
            .padding(6.dp),
    ) { content() }
}
