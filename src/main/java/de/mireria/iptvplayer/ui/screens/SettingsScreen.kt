/*
 * Renders the app-update part of the settings screen and drives installation from an UpdateUiState
 * handed in by the caller. Each state gets its own widgets, and user actions go back out through
 * the callbacks, so this screen never changes the state itself. Two effects handle the
 * ReadyToInstall state: one starts the installer as soon as the state appears, and a lifecycle
 * observer catches the return from the system permission screen. startInstall and canInstall are
 * used by both paths. After each state change, focus moves to one element in the new layout.
 */
package de.mireria.iptvplayer.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.mireria.iptvplayer.BuildConfig
import de.mireria.iptvplayer.data.net.ApkInstaller
import de.mireria.iptvplayer.ui.UpdateUiState
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady
import java.io.File

/**
 * Einstellungen mit der App-Update-Ansicht. Bei jedem Wechsel des
 * Update-Zustands landet der Fokus auf dem jeweiligen Bedienelement, damit die
 * Fernbedienung ohne Hinschauen bedienbar bleibt.
 */
@Composable
fun SettingsScreen(
    updateState: UpdateUiState,
    onCheckForUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onResetUpdateState: () -> Unit,
    onInstallStarted: (File) -> Unit,
) {
    // Both effects and the retry button use this context for the permission check, starting the
    // installer and opening the settings screen.
    val context = LocalContext.current
    // The DisposableEffect below observes this owner's lifecycle to notice when the user comes
    // back from the system settings.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Installation starten, sobald die APK bereit liegt – nur wenn die App die
    // Installations-Berechtigung bereits hat. Sonst wird der Nutzer in die
    // System-Einstellungen geführt; nach der Rückkehr greift der Observer unten.
    LaunchedEffect(updateState) {
        // The effect restarts on every new updateState, so an install attempt runs once each time
        // the ReadyToInstall state arrives. The smart cast gives access to file.
        if (updateState is UpdateUiState.ReadyToInstall) {
            if (canInstall(context)) {
                startInstall(context, updateState.file)
                // Once the installer is launched, the file goes back to the caller; the
                // InstallStarted branch below later offers a retry with it.
                onInstallStarted(updateState.file)
            } else {
                // This constant exists only from Android 8 on. The branch is reached only there,
                // because canInstall returns true on every older version and the if branch runs
                // instead.
                @SuppressLint("InlinedApi")
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                )
                // Nothing here starts the install after the permission screen opens. That happens
                // later, in the ON_RESUME observer.
                context.startActivity(settingsIntent)
            }
        }
    }

    // Rückkehr aus der System-Einstellung zum Installieren unbekannter Apps stößt
    // den Installationsschritt direkt an – nur im Zustand ReadyToInstall und wenn
    // die Berechtigung inzwischen vorliegt.
    DisposableEffect(lifecycleOwner, updateState) {
        // Only ON_RESUME with ReadyToInstall and the permission granted starts the install. This
        // covers returning from the system settings screen opened above. Keying the effect on
        // updateState swaps in a new observer whenever the state changes. Once the state moves on
        // to InstallStarted, a later resume does not install again.
        // addObserver replays ON_RESUME at once on a resumed screen; that install is the
        // LaunchedEffect's above, so only a later resume counts.
        var hinzugefuegt = false
        // The observer captures the updateState of this effect run. That is why the effect is
        // keyed on the state, so the observer never acts on a stale file.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                hinzugefuegt &&
                updateState is UpdateUiState.ReadyToInstall &&
                canInstall(context)
            ) {
                startInstall(context, updateState.file)
                onInstallStarted(updateState.file)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The flag flips only after addObserver returns. The ON_RESUME that addObserver replays on
        // a screen that is already resumed therefore sees false and is ignored.
        hinzugefuegt = true
        onDispose {
            // Without this removal, old observers from earlier states or owners would stay
            // registered and could start duplicate installs.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(style = MaterialTheme.typography.headlineSmall, text = "Einstellungen")

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "App-Update", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Installierte Version: ${BuildConfig.VERSION_NAME}",
                style = MaterialTheme.typography.bodyMedium,
            )

            // There is one requester for the whole when block. Each branch below attaches it to
            // exactly one element.
            val anfangsFokus = rememberAnfangsFokus()
            // Keyed on updateState, so focus is requested again after every change, when the
            // previously focused widget may have disappeared.
            LaunchedEffect(updateState) {
                anfangsFokus.requestFocusWhenReady()
            }

            when (updateState) {
                is UpdateUiState.Idle -> {
                    TvKnopf(
                        onClick = onCheckForUpdate,
                        modifier = Modifier.focusRequester(anfangsFokus),
                    ) { Text("Nach Updates suchen") }
                }

                is UpdateUiState.Checking -> {
                    // A Row cannot take focus on its own. focusable() gives the focus request a
                    // target while no button is on screen.
                    Row(
                        modifier = Modifier
                            .focusRequester(anfangsFokus)
                            .focusable(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(text = "Suche nach Updates …")
                    }
                }

                is UpdateUiState.UpToDate -> {
                    Text(text = "Du hast bereits die neueste Version.")
                    TvKnopf(
                        onClick = onCheckForUpdate,
                        modifier = Modifier.focusRequester(anfangsFokus),
                    ) { Text("Erneut prüfen") }
                }

                is UpdateUiState.Available -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = accentOrange),
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.SystemUpdate, contentDescription = null)
                            Column(modifier = Modifier.padding(start = 12.dp)) {
                                Text(text = "Update verfügbar", style = MaterialTheme.typography.titleMedium)
                                Text(text = "Version ${updateState.versionLabel}", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                    TvKnopf(
                        onClick = onDownloadUpdate,
                        modifier = Modifier.focusRequester(anfangsFokus),
                    ) { Text("Jetzt installieren") }
                }

                is UpdateUiState.Downloading -> {
                    // Made focusable for the same reason as the Checking row: while downloading,
                    // this column is the only focus target.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(anfangsFokus)
                            .focusable(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        LinearProgressIndicator(
                            progress = { updateState.progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // toInt() truncates, so a progress of 0.456 shows 45%, and 100% appears
                        // only when progress reaches 1.0.
                        Text(text = "Lädt herunter … ${(updateState.progress * 100).toInt()}%")
                    }
                }

                is UpdateUiState.ReadyToInstall -> {
                    // Kurzer Zwischenzustand, bevor der Installer übernimmt.
                    Text(
                        text = "Installation wird gestartet …",
                        modifier = Modifier.focusRequester(anfangsFokus).focusable(),
                    )
                }

                is UpdateUiState.InstallStarted -> {
                    Text(
                        text = "Die Abfrage zum Installieren wurde geöffnet. Kam sie nicht oder wurde sie abgebrochen, hier erneut starten – die Datei ist schon geladen.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = textSecondary,
                    )
                    // This retry calls only startInstall and not onInstallStarted, so the state
                    // stays InstallStarted. Remembering it per context and state keeps the same
                    // lambda across recompositions.
                    val onInstall = remember(context, updateState) {
                        { startInstall(context, updateState.file) }
                    }
                    TvKnopf(
                        onClick = onInstall,
                        modifier = Modifier.focusRequester(anfangsFokus),
                    ) { Text("Installation erneut starten") }
                    // This button has no focus requester. Focus starts on the retry button, and
                    // the user reaches this one by moving with the D-pad.
                    TvKnopf(onClick = onResetUpdateState) { Text("Schließen") }
                }

                is UpdateUiState.Error -> {
                    Text(
                        text = "Fehler: ${updateState.message}",
                        color = MaterialTheme.colorScheme.error,
                    )
                    TvKnopf(
                        onClick = onCheckForUpdate,
                        modifier = Modifier.focusRequester(anfangsFokus),
                    ) { Text("Erneut prüfen") }
                }
            }
        }

        Text(
            text = "Alles Übrige – Umschaltzeit, Bild-Aussetzer, Tasten-Diagnose – steht in den " +
                "Player-Einstellungen.",
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
        )
    }
}

/**
 * Both the automatic paths and the retry button go through this wrapper around
 * ApkInstaller.installieren.
 */
private fun startInstall(context: Context, file: File) {
    ApkInstaller.installieren(context, file)
}

// Vor Android 8 gibt es keine eigene Berechtigung für Installationen aus der App.
private fun canInstall(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
