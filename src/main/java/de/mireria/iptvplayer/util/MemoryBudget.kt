package de.mireria.iptvplayer.util

import android.app.ActivityManager
import android.content.Context

/**
 * Speicherbudgets abhängig von der Geräteklasse (Standard-Heap-Limit der App).
 * Geräte unter 256 MB gelten als schwach und bekommen sparsamere Einstellungen.
 */
object MemoryBudget {

    private const val SCHWACH_BIS_MB = 256

    /**
     * Zuletzt vergebene Puffer-Obergrenze in Byte (0 = noch keine vergeben).
     */
    @Volatile
    var zuletztVergebenBytes: Int = 0
        private set

    /** Geräteklasse in MB (Standard-Heap-Limit der App), ersatzweise 128. */
    fun geraeteKlasseMb(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return am?.memoryClass ?: 128
    }

    private fun istSchwach(context: Context): Boolean = geraeteKlasseMb(context) < SCHWACH_BIS_MB

    /** Gerät mit weniger als 256 MB Geräteklasse. */
    fun istSchwachesGeraet(context: Context): Boolean = istSchwach(context)

    // --- Video-Puffer ---

    /**
     * Obergrenze des Video-Vorpuffers in Byte; der Wert wird in
     * [zuletztVergebenBytes] festgehalten.
     */
    fun videoPufferBytes(context: Context): Int {
        val jetzt = videoPufferJetztBytes(context)
        // Only this path records the value; videoPufferJetztBytes leaves zuletztVergebenBytes
        // untouched.
        zuletztVergebenBytes = jetzt
        return jetzt
    }

    /** Wie [videoPufferBytes], aber ohne den Wert festzuhalten. */
    fun videoPufferJetztBytes(context: Context): Int {
        val laufzeit = Runtime.getRuntime()
        return videoPufferBytes(
            maxMemory = laufzeit.maxMemory(),
            belegt = laufzeit.totalMemory() - laufzeit.freeMemory(),
            klasseMb = geraeteKlasseMb(context),
        )
    }

    /**
     * Reine Budget-Formel: 25 % des freien Heaps, mindestens 25 % der Geräteklasse
     * (16–64 MB), höchstens 96 MB unter 256 MB Geräteklasse, sonst 64 MB.
     */
    internal fun videoPufferBytes(maxMemory: Long, belegt: Long, klasseMb: Int): Int {
        // Always between 16 and 64, so it never exceeds deckelMb (64 or 96) and coerceIn always
        // gets a valid range.
        val untergrenzeMb = (klasseMb * ANTEIL_GERAETEKLASSE).toInt().coerceIn(PUFFER_MINDESTENS_MB, ALTER_DECKEL_HOECHSTENS_MB)
        val deckelMb = if (klasseMb < SCHWACH_BIS_MB) PUFFER_HOECHSTENS_MB else ALTER_DECKEL_HOECHSTENS_MB
        // Clamped at 0 so that used memory above maxMemory cannot give a negative free size.
        val freiMb = ((maxMemory - belegt).coerceAtLeast(0L) / (1024L * 1024L)).toInt()
        val ausHeapMb = (freiMb * ANTEIL_FREIER_HEAP).toInt()
        // Example: klasseMb 192, 192 MB max, 100 MB used gives floor 48, cap 96, 92 MB free, 23 MB
        // from the heap, so 48 MB. From 256 MB on, floor and cap are both 64, so the result is
        // always 64 MB. Even the largest result of 96 MB fits into an Int.
        return ausHeapMb.coerceIn(untergrenzeMb, deckelMb) * 1024 * 1024
    }

    /**
     * Zap-Vorpuffer (Min/Max in Sekunden) beim Sender-Wechsel:
     * unter 256 MB 30/50 s, sonst 15/30 s.
     */
    fun zapPufferSekunden(context: Context): Pair<Int, Int> = zapPufferSekunden(geraeteKlasseMb(context))

    /** Reine Formel — testbar. */
    internal fun zapPufferSekunden(klasseMb: Int): Pair<Int, Int> =
        if (klasseMb < SCHWACH_BIS_MB) 30 to 50 else 15 to 30

    /** Ab 256 MB ja, darunter nein. */
    fun zeitVorBytes(context: Context): Boolean = !istSchwach(context)

    // --- Bilder-Cache (im Speicher) ---

    /** Größe des Bilder-Caches in Byte (24 MB auf schwachen Geräten, sonst 48 MB). */
    fun bilderCacheBytes(context: Context): Int = (if (istSchwach(context)) 24 else 48) * 1024 * 1024

    // --- Zwischenspeicher ---

    /** Größe des App-Heaps in Megabyte. */
    fun heapMb(): Int = (Runtime.getRuntime().maxMemory() / (1024L * 1024L)).toInt()

    private const val ANTEIL_GERAETEKLASSE = 0.25
    private const val ANTEIL_FREIER_HEAP = 0.25
    private const val PUFFER_MINDESTENS_MB = 16
    private const val PUFFER_HOECHSTENS_MB = 96
    private const val ALTER_DECKEL_HOECHSTENS_MB = 64
}
