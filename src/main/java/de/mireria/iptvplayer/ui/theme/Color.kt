package de.mireria.iptvplayer.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import de.mireria.iptvplayer.data.repository.UiSettingsRepository

// Farben der App auf dunklem Grund: Gold = Fokus, Orange = Hinweis/Fehler, Teal = gewählt/Favorit.
val backgroundDark = Color(0xFF0A0F14)
val surfaceVariantDark = Color(0xFF1A2633)
val textPrimary = Color(0xFFF2F4F7)
val textSecondary = Color(0xFFA9B4C2)
val accentGold = Color(0xFFF2C14E)
val accentOrange = Color(0xFFFF8A3D)
val accentTeal = Color(0xFF2EC4B6)
val statusGreen = Color(0xFF5CCB5F)
/** Ring um einen fokussierten Knopf, hell gegen dessen goldene Füllung. */
val fokusRing = Color.White
/** Füllung eines Knopfs ohne Fokus. */
val knopfFuellungRuhe = Color(0xFF1E3A5F)

/** Vergrößerung fokussierter Zeilen in Prozent (Einstellung, AppViewModel.rowFocusScalePercent). */
val LocalRowFocusScalePercent = compositionLocalOf { UiSettingsRepository.DEFAULT_ROW_FOCUS_SCALE_PERCENT }
