/*
 * Builds fixed composable content for diagnostic pages: button labels, a panel of recorded picture
 * freezes, a panel of playback errors and a panel showing the last remote-control key. Each panel
 * reads a StateFlow from its diagnostics object through collectAsState, so it recomposes whenever
 * that object publishes a new list or key. The freeze and error panels list entries newest first,
 * each inside Eintrag, and end with a TvKnopf that clears the matching store. The key panel only
 * reads and has no button.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.FreezeEvent
import de.mireria.iptvplayer.util.KeyDiagnostics
import de.mireria.iptvplayer.util.LastKeyPress
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.PlaybackErrorEvent
import de.mireria.iptvplayer.util.formatFreezeTime
import de.mireria.iptvplayer.util.formatZapDuration

/**
 * Every member is a val in an object, so each lambda is created once and the same instance is
 * passed as a content slot on every recomposition.
 */
internal object `ComposableSingletons$DiagnosticsScreensKt` {
  internal val `lambda$-560205302`: @Composable RowScope.() -> Unit = {
    Text(text = "Messung zurücksetzen")
  }

  internal val `lambda$-500921497`: @Composable RowScope.() -> Unit = {
    Text(text = "Diesen Absturz melden")
  }

  internal val `lambda$-214061291`: @Composable RowScope.() -> Unit = {
    Text(text = "Liste leeren")
  }

  /**
   * Label of the clear button at the end of the freeze panel.
   */
  internal val `lambda$-28835029`: @Composable RowScope.() -> Unit = {
    Text(text = "Liste leeren")
  }

  /**
   * Freeze panel. Its clear button wraps onClick in remember, so one callback instance survives
   * recompositions.
   */
  internal val `lambda$1832786791`: @Composable () -> Unit = {
    Text(
      text = buildString {
        // Intro text telling the user how to read the two kinds of row: picture only points at the
        // decoder, picture and sound at the line or the provider.
        append("Bleibt das Bild stehen, wird das hier mitgeschrieben – auch wenn es sich von selbst wieder fängt. \"Nur Bild\" heißt: der Ton lief weiter, dann hängt der Video-Decoder. \"Bild und Ton\" heißt: es kamen keine Daten mehr, dann liegt es an Leitung oder Anbieter. Die Liste überlebt einen Neustart der App.")
      },
      color = textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
    val freezes: List<FreezeEvent> by FreezeDiagnostics.events.collectAsState()
    if (freezes.isEmpty()) {
      // Shown instead of the list while no freeze has been recorded.
      Text(text = "Bisher keine Aussetzer beobachtet.", style = MaterialTheme.typography.bodyLarge)
    } else {
      // Newest entries first
      for (event in freezes.asReversed()) {
        Eintrag {
          Text(
            text = buildString {
              // A row reads time · kind · stall duration · outcome · channel. For example, a
              // picture-only stall that recovered gives "<time> · nur Bild · <duration> · fing
              // sich selbst".
              append(formatFreezeTime(event.atMs))
              append(" · ")
              append(
                if (event.pictureOnly) {
                  "nur Bild"
                } else {
                  "Bild und Ton"
                },
              )
              append(" · ")
              append(formatZapDuration(event.stalledMs))
              // Both branches carry their own leading separator, so no separate " · " append is
              // needed here.
              append(
                if (event.reloaded) {
                  " · neu geladen"
                } else {
                  " · fing sich selbst"
                },
              )
              // Blank channel names are skipped, so the row never ends in a dangling separator.
              if (event.channelName.isNotBlank()) {
                append(" · " + event.channelName)
              }
            },
            style = MaterialTheme.typography.bodyLarge,
          )
        }
      }
    }
    TvKnopf(onClick = remember { { FreezeDiagnostics.reset() } }, inhalt = `lambda$-28835029`)
  }

  /**
   * Label of the clear button at the end of the error panel.
   */
  internal val `lambda$1526345307`: @Composable RowScope.() -> Unit = {
    Text(text = "Liste leeren")
  }

  /**
   * Error panel, built like the freeze panel, but each entry holds three lines: header, code and
   * message.
   */
  internal val `lambda$-1069573473`: @Composable () -> Unit = {
    Text(
      text = buildString {
        append("Läuft ein Sender oder Film nicht an, steht hier, woran es lag. Der Code in Großbuchstaben ist die eigentliche Auskunft: DECOD… heißt, das Gerät kann das Format nicht (bei Filmen auf schwachen Boxen der häufigste Fall), IO_… heißt Anbieter oder Leitung. Die Liste überlebt einen Neustart.")
      },
      color = textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
    val errors: List<PlaybackErrorEvent> by PlaybackErrorDiagnostics.events.collectAsState()
    if (errors.isEmpty()) {
      Text(text = "Bisher keine Fehler aufgetreten.", style = MaterialTheme.typography.bodyLarge)
    } else {
      // Newest entries first
      for (event in errors.asReversed()) {
        Eintrag {
          Text(
            text = buildString {
              // Uses the same time formatter as freezes, so both lists show timestamps alike.
              append(formatFreezeTime(event.atMs))
              append(" · ")
              append(
                if (event.isLive) {
                  "Live"
                } else {
                  "Film/Serie"
                },
              )
              if (event.itemName.isNotBlank()) {
                append(" · " + event.itemName)
              }
            },
            style = MaterialTheme.typography.bodyLarge,
          )
          // The code line is highlighted in accent orange because the intro names it as the main
          // information.
          Text(
            text = event.errorCode,
            color = accentOrange,
            style = MaterialTheme.typography.bodyLarge,
          )
          Text(
            text = event.message,
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
    }
    TvKnopf(onClick = remember { { PlaybackErrorDiagnostics.reset() } }, inhalt = `lambda$1526345307`)
  }

  /**
   * Key panel. It shows only the most recent press, replaced each time KeyDiagnostics publishes a
   * new one.
   */
  internal val `lambda$1045919785`: @Composable () -> Unit = {
    Text(
      text = buildString {
        append("Zum Herausfinden unbekannter Fernbedienungstasten (z. B. Aufnahme-Taste): auf dieser Seite bleiben und die Taste drücken.")
      },
      color = textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
    val lastKeyPress: LastKeyPress? by KeyDiagnostics.lastKeyPress.collectAsState()
    Text(
      text = buildString {
        // Null means no key has been recorded since the value was last cleared or created.
        append(
          if (lastKeyPress == null) {
            "Noch keine Taste erkannt."
          } else {
            buildString {
              append("Letzte Taste: ")
              // The !! is needed because a property delegated with by is not smart-cast after the
              // null check. Each read goes through the State getter again.
              append(lastKeyPress!!.keyName)
              append(" (Code ")
              append(lastKeyPress!!.keyCode)
              append(")")
            }
          },
        )
      },
      style = MaterialTheme.typography.titleLarge,
    )
  }
}
