package de.mireria.iptvplayer

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache

import de.mireria.iptvplayer.erinnerung.Erinnerungen
import de.mireria.iptvplayer.util.CrashDiagnostics
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.MemoryBudget
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-Klasse: richtet die Diagnose ein, stellt die Erinnerungen neu und baut den
 * Bild-Lader mit einem Speicher-Limit aus [MemoryBudget].
 */
class IptvPlayerApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Diagnose-Werkzeuge als Erstes einrichten.
        FreezeDiagnostics.init(this)
        CrashDiagnostics.init(this, BuildConfig.VERSION_NAME)
        PlaybackErrorDiagnostics.init(this)
        // Erinnerungen im Hintergrund neu stellen; Fehler werden verschluckt.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { Erinnerungen.allesNeuStellen(this@IptvPlayerApp) }
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizeBytes(MemoryBudget.bilderCacheBytes(this))
                    .build()
            }
            .build()
    }
}
