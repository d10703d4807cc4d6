/*
 * Records uncaught exceptions as a capped list of events kept in SharedPreferences and exposed as
 * a StateFlow. init must run before anything else. It loads the stored list and the emergency
 * timestamp, then installs a default handler that chains to the one it replaces. When a crash
 * occurs, the handler frees a memory reserve and stores the event synchronously. If that fails, it
 * stores only the time. reset clears both flows and both stored keys.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Zeichnet unbehandelte Exceptions auf und hält die letzten Ereignisse zum
 * Nachschauen bereit. Das Ereignis wird per commit() synchron persistiert,
 * danach wird der zuvor gesetzte Default-Handler aufgerufen.
 */
object CrashDiagnostics {
    private const val PREFS_NAME = "crash_diagnostics"
    private const val KEY_EVENTS = "events"
    private const val KEY_NOTFALL = "notfall_at"
    private const val MAX_EVENTS = 10
    private const val STAPEL_ZEILEN = 12

    /**
     * Null until init runs. Because every access uses safe calls, reset before init clears only
     * the in-memory state.
     */
    private var prefs: SharedPreferences? = null
    private val json = Json { ignoreUnknownKeys = true }

    // Notreserve: wird im Handler freigegeben, damit die Crash-Aufnahme
    // unter Heap-Druck noch Speicher hat.
    private var ballast: ByteArray? = ByteArray(256 * 1024)

    private val _events = MutableStateFlow<List<CrashEvent>>(emptyList())
    val events: StateFlow<List<CrashEvent>> = _events.asStateFlow()

    // Zeitpunkt, zu dem die Aufnahme eines Crashs fehlschlug. null = kein solches Ereignis.
    private val _notfallAtMs = MutableStateFlow<Long?>(null)
    val notfallAtMs: StateFlow<Long?> = _notfallAtMs.asStateFlow()

    fun init(
        context: Context,
        versionsname: String,
    ) {
        val appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key leaves the list empty. Unreadable JSON also falls back to an empty list,
        // so init does not fail.
        prefs?.getString(KEY_EVENTS, null)?.let { raw ->
            _events.value =
                runCatching {
                    json.decodeFromString(ListSerializer(CrashEvent.serializer()), raw)
                }.getOrDefault(emptyList())
        }
        // 0 steht für „kein Notfall bekannt“.
        val notfall = prefs?.getLong(KEY_NOTFALL, 0L) ?: 0L
        _notfallAtMs.value = if (notfall > 0L) notfall else null

        // Captured before the replacement is installed, so the new handler can forward each crash
        // after recording it.
        val vorheriger = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, fehler ->
            // Notreserve freigeben, damit die Aufnahme unter Heap-Druck Platz hat.
            ballast = null
            // Recording is wrapped so that a failure inside it cannot stop the previous handler
            // from being called.
            runCatching { aufnehmen(fehler, versionsname) }.onFailure {
                runCatching {
                    // Scheitert die Aufnahme, wenigstens den Zeitpunkt synchron sichern.
                    prefs?.edit()?.putLong(KEY_NOTFALL, System.currentTimeMillis())?.commit()
                }
            }
            // Forwarding happens only after the event has been committed, so the previous handler
            // runs once the data is already on disk.
            vorheriger?.uncaughtException(thread, fehler)
        }
    }

    private fun aufnehmen(
        fehler: Throwable,
        versionsname: String,
    ) {
        val laufzeit = Runtime.getRuntime()
        // Headroom is the heap limit minus the used heap. For example, a max of 256 MB, a total of
        // 200 MB and 50 MB free gives 256 − 150 = 106 MB.
        val frei = laufzeit.maxMemory() - (laufzeit.totalMemory() - laufzeit.freeMemory())
        // Only the top frames go into the stored trace. The location field instead scans the full
        // trace for the first frame in the app's own package.
        val stapel = fehler.stackTrace.take(STAPEL_ZEILEN)
        val ereignis =
            CrashEvent(
                atMs = System.currentTimeMillis(),
                typ = fehler.javaClass.simpleName,
                nachricht = fehler.message.orEmpty().take(300),
                stelle =
                    fehler.stackTrace
                        ?.firstOrNull { it.className.startsWith("de.mireria.iptvplayer") }
                        ?.let { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
                        .orEmpty(),
                stapel =
                    stapel.joinToString("\n") { el ->
                        buildString { append(el.className.substringAfterLast('.')); append('.'); append(el.methodName); append(':'); append(el.lineNumber) }
                    },
                freierSpeicherMb = (frei / (1024 * 1024)).toInt(),
                maxSpeicherMb = (laufzeit.maxMemory() / (1024 * 1024)).toInt(),
                versionsname = versionsname,
                geraet = "${Build.MANUFACTURER} ${Build.MODEL} - Android ${Build.VERSION.RELEASE}",
            )
        // With ten events already stored, appending one makes eleven, and takeLast drops the
        // oldest so ten remain.
        val ereignisse = (_events.value + ereignis).takeLast(MAX_EVENTS)
        _events.value = ereignisse
        val kodiert = json.encodeToString(ListSerializer(CrashEvent.serializer()), ereignisse)
        // commit writes synchronously, so the list is stored before the handler forwards the
        // crash.
        prefs?.edit()?.putString(KEY_EVENTS, kodiert)?.commit()
    }

    fun reset() {
        _events.value = emptyList()
        _notfallAtMs.value = null
        // Unlike the crash path, this write uses apply, which is asynchronous. The flows have
        // already been cleared above.
        prefs?.edit()?.remove(KEY_EVENTS)?.remove(KEY_NOTFALL)?.apply()
    }
}
