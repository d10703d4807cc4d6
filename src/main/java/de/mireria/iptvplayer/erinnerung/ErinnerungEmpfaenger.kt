/*
 * Reacts to reminder alarms and to boot or app updates. For an alarm, the id is looked up in the
 * store, the reminder is deleted and then shown. After boot or a package replacement, every
 * remaining reminder is re-armed.
 */
package de.mireria.iptvplayer.erinnerung

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Empfängt den Wecker: zeigt die Erinnerung oder stellt nach Neustart bzw. Update alle neu. */
class ErinnerungEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ergebnis = goAsync()
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    Wecker.AKTION -> {
                        // A missing id or an already removed reminder ends the work silently, and
                        // finish still runs.
                        val id = intent.getStringExtra(Wecker.EXTRA_ID) ?: return@launch
                        val e = Erinnerungen.finden(app, id) ?: return@launch
                        Erinnerungen.entfernen(app, id)
                        ErinnerungActivity.zeigen(app, e)
                    }
                    Intent.ACTION_BOOT_COMPLETED,
                    Intent.ACTION_MY_PACKAGE_REPLACED -> Erinnerungen.allesNeuStellen(app)
                }
            } finally {
                // Releases the goAsync result on every path, including exceptions.
                ergebnis.finish()
            }
        }
    }
}
