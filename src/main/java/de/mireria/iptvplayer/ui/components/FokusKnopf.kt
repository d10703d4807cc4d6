/*
 * Provides focus styling for remote-controlled TV screens in Compose: a reusable modifier that
 * enlarges and rings any element while it holds focus, and a button composable that applies the
 * same logic plus fill and content colours. Both keep focus in remembered local state, which
 * onFocusChanged updates. Both read the row scale percentage from LocalRowFocusScalePercent, raise
 * it to at least 8 and animate the scale toward it. Modifier order matters: scale wraps
 * everything, the ring is drawn in the outer padding band, and fill and edges sit inside it.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.backgroundDark
import de.mireria.iptvplayer.ui.theme.fokusRing
import de.mireria.iptvplayer.ui.theme.knopfFuellungRuhe
import de.mireria.iptvplayer.ui.theme.LocalRowFocusScalePercent
import de.mireria.iptvplayer.ui.theme.textPrimary
import de.mireria.iptvplayer.ui.theme.textSecondary

/** Mindestvergrößerung in Prozent für fokussierte Knöpfe. */
private const val KNOPF_MIN_VERGROESSERUNG_PROZENT = 8

/** Rand-Stärke für fokussierten Button-Ring. */
val FOKUS_RING_STAERKE = 3.dp

/** Äußerer Randabstand (Ring → Button) für Fokus-Border. */
val FOKUS_RING_ABSTAND = 3.dp

/** Standardform für Fernseh-Knöpfe. */
val KnopfForm = RoundedCornerShape(10.dp)

/**
 * Modifier für Knöpfe, Logos, Spieler-Steuerungen und andere klickbare Bausteine.
 *
 * Bietet:
 * - gemeinsame Fokus-Animation ([LocalRowFocusScalePercent]),
 * - einheitliche Fokuskontur mit Rundform,
 * - optional Füllung beim Fokus,
 * - optional eine Kante in Ruhe.
 */
@Composable
fun Modifier.fokusRahmen(
    form: Shape = KnopfForm,
    ringfarbe: Color = fokusRing,
    ruhekante: Color = Color.Transparent,
    ruhekanteStaerke: Dp = 1.5.dp,
    vergroessern: Boolean = true,
    fuellungImFokus: Color? = null,
    beiFokus: (Boolean) -> Unit = {},
): Modifier {
    // Focus state belongs to each call site and starts false, so the element shows its resting
    // look until onFocusChanged reports focus.
    var fokussiert by remember { mutableStateOf(false) }
    // A local value of 0 or 5 is raised to 8, so a focused element grows to 1.08; a value of 12
    // stays and gives 1.12.
    val stufe = LocalRowFocusScalePercent.current.coerceAtLeast(KNOPF_MIN_VERGROESSERUNG_PROZENT)
    // When vergroessern is false the target stays 1 even in focus, so only the ring and fill
    // react.
    val skalierung by animateFloatAsState(
        targetValue = if (fokussiert && vergroessern) 1f + stufe / 100f else 1f,
        label = "knopfSkalierung",
    )
    // Scale comes first, so ring, padding and fill grow together; the ring border precedes the
    // padding and therefore lies in the outer FOKUS_RING_ABSTAND band.
    return this
        .scale(skalierung)
        .onFocusChanged {
            // Callers get the same focus value that drives the styling here.
            fokussiert = it.isFocused
            beiFokus(it.isFocused)
        }
        .border(
            width = FOKUS_RING_STAERKE,
            color = if (fokussiert) ringfarbe else Color.Transparent,
            shape = form,
        )
        .padding(FOKUS_RING_ABSTAND)
        .then(
            if (fokussiert && fuellungImFokus != null) {
                // A null fuellungImFokus means no fill at all, even when focused.
                Modifier.background(fuellungImFokus, form)
            } else Modifier,
        )
        .then(
            if (!fokussiert && ruhekante != Color.Transparent) {
                // The resting edge is hidden in focus, where the ring replaces it; a transparent
                // ruhekante skips it entirely.
                Modifier.border(ruhekanteStaerke, ruhekante, form)
            } else Modifier,
        )
}

/**
 * Fernseh-Knopf: Ruhe-Füllung, im Fokus Gold; Inhaltsfarbe je nach Fokus und Aktivierung.
 * Nutzt [RowScope] für Icon + Label.
 */
@Composable
fun TvKnopf(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    form: Shape = KnopfForm,
    ruheFuellung: Color = knopfFuellungRuhe,
    fokusFuellung: Color = accentGold,
    ruheInhalt: Color = textPrimary,
    fokusInhalt: Color = backgroundDark,
    innenAbstand: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    inhalt: @Composable RowScope.() -> Unit,
) {
    // The interaction source is kept across recompositions so clickable keeps one stable instance.
    var fokussiert by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val stufe = LocalRowFocusScalePercent.current.coerceAtLeast(KNOPF_MIN_VERGROESSERUNG_PROZENT)
    val skalierung by animateFloatAsState(
        targetValue = if (fokussiert) 1f + stufe / 100f else 1f,
        label = "tvKnopfSkalierung",
    )
    // Focus is checked before enabled, so a disabled but focused button still shows full
    // fokusFuellung; a disabled resting button gets the fill at 40% alpha.
    val fuellung = when {
        fokussiert -> fokusFuellung
        !enabled -> ruheFuellung.copy(alpha = 0.4f)
        else -> ruheFuellung
    }
    // The branch order matters: disabled and focused gives fokusInhalt at 75% alpha, while
    // disabled at rest ignores ruheInhalt and uses textSecondary at 60%.
    val inhaltsfarbe = when {
        !enabled && fokussiert -> fokusInhalt.copy(alpha = 0.75f)
        !enabled -> textSecondary.copy(alpha = 0.6f)
        fokussiert -> fokusInhalt
        else -> ruheInhalt
    }
    // The click target lies inside the ring band, with no ripple, so focus styling is the only
    // feedback; a disabled button stays focusable but swallows the click. The inner gold edge is
    // always drawn, turning to fokusFuellung in focus.
    Row(
        modifier = modifier
            .scale(skalierung)
            .onFocusChanged { fokussiert = it.isFocused }
            .border(
                width = FOKUS_RING_STAERKE,
                color = if (fokussiert) fokusRing else Color.Transparent,
                shape = form,
            )
            .padding(FOKUS_RING_ABSTAND)
            .background(fuellung, form)
            .border(
                width = 1.5.dp,
                color = if (fokussiert) fokusFuellung else accentGold.copy(alpha = 0.45f),
                shape = form,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { if (enabled) onClick() },
            )
            .padding(innenAbstand),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text and icons in inhalt pick up the state colour through these locals without their own
        // colour arguments.
        CompositionLocalProvider(
            LocalContentColor provides inhaltsfarbe,
            LocalTextStyle provides MaterialTheme.typography.labelLarge.copy(color = inhaltsfarbe),
        ) {
            // Children are laid out 8 dp apart and centred vertically.
            inhalt()
        }
    }
}
