package de.mireria.iptvplayer.erinnerung

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import de.mireria.iptvplayer.launcher.LauncherSprung

/**
 * Blendet eine fällige Erinnerung über dem ein, was gerade läuft; „Umschalten“ springt über
 * [LauncherSprung] auf den Sender.
 */
class ErinnerungActivity : ComponentActivity() {

    companion object {
        /** Zeigt die Einblendung für [e]. */
        fun zeigen(context: Context, e: Erinnerung) {
            context.startActivity(
                Intent(context, ErinnerungActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("k", e.senderKey).putExtra("n", e.senderName).putExtra("t", e.titel),
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val senderKey = intent.getStringExtra("k").orEmpty()
        setContent {
            AlertDialog(
                onDismissRequest = ::finish,
                title = { Text("In einer Minute: ${intent.getStringExtra("t").orEmpty()}") },
                text = { Text(intent.getStringExtra("n").orEmpty()) },
                confirmButton = {
                    TextButton(onClick = {
                        LauncherSprung.setze(LauncherSprung.Ziel.Kanal(senderKey))
                        packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
                        finish()
                    }) { Text("Umschalten") }
                },
                dismissButton = { TextButton(onClick = ::finish) { Text("Schließen") } },
            )
        }
    }
}
