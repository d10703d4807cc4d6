package de.mireria.iptvplayer.util

/**
 * Hält die Schließen-Aktion der Handy-Sendersuche, damit sie von außen
 * geschlossen werden kann. Wer anzeigt, registriert die Aktion und meldet sie
 * beim Verbergen wieder ab; schließen-Aufrufe ohne registrierte Aktion tun nichts.
 */
object HandySucheTracker {

    @Volatile private var schliesser: (() -> Unit)? = null

    fun registrieren(callback: () -> Unit) {
        schliesser = callback
    }

    fun abmelden(callback: () -> Unit) {
        // Identity check, so a late unregister from an earlier display cannot clear a newer
        // registration.
        if (schliesser === callback) schliesser = null
    }

    /** Schließt die Suche, falls aktiv. @return true, wenn etwas geschlossen wurde. */
    fun schliessen(): Boolean {
        // Reads the field once so that a concurrent abmelden cannot null it between the check and
        // the call.
        val callback = schliesser ?: return false
        callback()
        return true
    }
}
