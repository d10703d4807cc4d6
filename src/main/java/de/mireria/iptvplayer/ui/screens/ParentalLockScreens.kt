/*
 * Two Compose UIs for the parental lock. One is a dialog that asks for the PIN before a locked
 * category opens. The other is a settings screen that sets a PIN, shows a recovery code once, or
 * lifts the lock again. Neither checks a PIN itself: the entered text goes to the caller through
 * `onConfirm`, `onSetPin` or `onRemoveLock`. The caller's answer comes back through `errorText`,
 * `lockActive`, `recoveryCode` or the Boolean callback handed to `onRemoveLock`. All typed input
 * lives in remembered local state, so it is lost when the composable leaves composition.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/**
 * Fordert die PIN an, bevor eine gesperrte Kategorie geöffnet wird.
 */
@Composable
fun ParentalPinDialog(
    categoryName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    errorText: String? = null,
) {
    // The typed PIN stays local until confirm; `onConfirm` receives exactly this string, and any
    // check is up to the caller.
    var pin by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    // The `Unit` key means focus is requested only once, when the dialog first enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocusWhenReady() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kategorie gesperrt") },
        text = {
            Column {
                Text(
                    text = "\"$categoryName\" ist durch die Kindersicherung geschützt. Zum Öffnen " +
                        "die PIN eingeben.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                // Non-digits are dropped and the result is cut to 8 characters; for example,
                // pasting "12a34567890" leaves "12345678".
                OutlinedTextField(
                    value = pin,
                    onValueChange = { new -> pin = new.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    label = { Text("PIN") },
                )
                // `errorText` comes only from the caller and is not cleared by typing, so a
                // message stays visible until the caller passes null or closes the dialog.
                if (errorText != null) {
                    Text(
                        text = errorText,
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TvKnopf({ onConfirm(pin) }, enabled = pin.isNotBlank()) { Text("Entsperren") }
        },
        dismissButton = { TvKnopf(onDismiss) { Text("Abbrechen") } },
    )
}

/**
 * Erwachsenensperre der Kategorieanzeige einrichten oder wieder aufheben.
 */
@Composable
fun ParentalLockSettingsScreen(
    lockActive: Boolean,
    recoveryCode: String?,
    onSetPin: (String) -> Unit,
    onRemoveLock: (String, (Boolean) -> Unit) -> Unit,
    onDismissRecoveryCode: () -> Unit,
) {
    // `pin` and `pinRepeat` serve the set-PIN form, while `removeInput` and `removeError` serve
    // the remove form; only one form is composed at a time, depending on `lockActive`.
    var pin by remember { mutableStateOf("") }
    var pinRepeat by remember { mutableStateOf("") }
    var removeInput by remember { mutableStateOf("") }
    var removeError by remember { mutableStateOf<String?>(null) }
    // One `FocusRequester` is shared by both forms; it is attached to the first field of whichever
    // form is currently shown.
    val focusRequester = remember { FocusRequester() }

    // As in the dialog, initial focus is requested once per entry into composition.
    LaunchedEffect(Unit) { focusRequester.requestFocusWhenReady() }
    focusRequester.RestoreOnResumeOrWake()

    // Wiederherstellungscode zeigen; schließt nur über die Bestätigung.
    if (recoveryCode != null) {
        // The dialog stays on screen as long as the caller keeps passing a non-null
        // `recoveryCode`, so `onDismissRecoveryCode` must clear that value for it to disappear.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Wiederherstellungscode") },
            text = {
                Column {
                    Text(
                        text = "Mit diesem Code lässt sich die Kindersicherung aufheben, falls " +
                            "die PIN vergessen wird. Er wird nur dieses eine Mal angezeigt.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = recoveryCode,
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = accentGold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(
                        text = "Ohne PIN und ohne diesen Code hilft nur noch das Löschen der " +
                            "App-Daten in den Android-Einstellungen – dabei gehen auch " +
                            "Zugangsdaten und Favoriten verloren.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TvKnopf(onDismissRecoveryCode) { Text("Verstanden") }
            },
        )
    }

    // The recovery dialog above is composed before the `Scaffold`, so it sits over the settings
    // content instead of replacing it.
    Scaffold(topBar = { Text("Kindersicherung") }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        ) {
            // The explanation depends only on `lockActive`; which categories count as locked is
            // decided outside this screen.
            Text(
                text = if (lockActive) {
                    "Die Kindersicherung ist eingeschaltet. Kategorien mit Erotik- oder " +
                        "Horror-Inhalten fragen vor dem Öffnen nach der PIN."
                } else {
                    "Zurzeit ist nichts gesperrt. Wer eine PIN vergibt, schützt damit " +
                        "Kategorien mit Erotik- und Horror-Inhalten – erkannt am Namen der " +
                        "Kategorie (XXX, Adult, FSK18, Horror und Ähnliches)."
                },
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 24.dp),
            )

            // With no active lock the screen offers PIN creation; otherwise it offers removal, so
            // a PIN cannot be set again while a lock is active.
            if (!lockActive) {
                Text("PIN vergeben", style = MaterialTheme.typography.titleMedium)
                // This uses the same digit filter and 8-character cap as the dialog, so a PIN
                // saved here can always be typed there.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { new -> pin = new.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                        .focusRequester(focusRequester),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    label = { Text("PIN (mindestens 4 Ziffern)") },
                )
                OutlinedTextField(
                    value = pinRepeat,
                    onValueChange = { new -> pinRepeat = new.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    label = { Text("PIN wiederholen") },
                )
                // The mismatch hint appears only once the repeat field holds something, so it
                // stays hidden while the user is still typing the first field.
                if (pinRepeat.isNotBlank() && pin != pinRepeat) {
                    Text(
                        text = "Die beiden Eingaben stimmen nicht überein.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A PIN needs 4 to 8 digits and both fields must match; for example, "123"/"123"
                // fails on length, and "1234"/"1235" fails on the match.
                val valid = pin.length >= 4 && pin == pinRepeat
                // Both fields are cleared right after `onSetPin`, so the PIN does not remain in
                // state if the screen keeps showing this form.
                TvKnopf(
                    onClick = {
                        onSetPin(pin)
                        pin = ""
                        pinRepeat = ""
                    },
                    modifier = Modifier.padding(top = 16.dp),
                    enabled = valid,
                ) { Text("PIN speichern") }
            } else {
                Text("Kindersicherung aufheben", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = "PIN eingeben – oder den Wiederherstellungscode, falls die PIN " +
                        "vergessen wurde.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Unlike the PIN fields, this field is not limited to digits, so a recovery code
                // can be entered as shown; it is capped at 16 characters, and each edit clears the
                // previous error.
                OutlinedTextField(
                    value = removeInput,
                    onValueChange = {
                        removeInput = it.take(16)
                        removeError = null
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                        .focusRequester(focusRequester),
                    singleLine = true,
                    label = { Text("PIN oder Wiederherstellungscode") },
                )
                if (removeError != null) {
                    // `removeError` is a delegated state property and cannot be smart-cast after
                    // the null check, so the elvis fallback is needed for the non-null `text`
                    // parameter.
                    Text(
                        text = removeError ?: "",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Removal is asynchronous from this screen's view: the input and a result
                    // callback go to `onRemoveLock`, and the outcome is applied only when the
                    // caller invokes that callback.
                    TvKnopf(
                        onClick = {
                            onRemoveLock(removeInput) { ok ->
                                if (ok) {
                                    // On success the input and error are cleared; whether the form
                                    // switches away depends on the caller changing `lockActive`.
                                    removeInput = ""
                                    removeError = null
                                } else {
                                    // A wrong entry keeps the typed text so it can be corrected,
                                    // and the message disappears on the next edit through
                                    // `onValueChange`.
                                    removeError = "Stimmt nicht."
                                }
                            }
                        },
                        enabled = removeInput.isNotBlank(),
                    ) { Text("Entsperren") }
                }
            }
        }
    }
}
